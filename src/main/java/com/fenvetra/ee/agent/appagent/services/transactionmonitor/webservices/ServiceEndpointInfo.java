/*
 * Supplies web-service metadata from an inner object that the constructor reaches through two
 * reflective field reads from an entity. The service and secondary names are the parts before and
 * after an indexOf position in one string field of a host sub-object. The operation name comes
 * from a field of a port sub-object, and the namespace comes from a field of the inner object
 * itself. ReflectionException2 failures are logged unless ignorable and yield "". Detail and
 * signature throw UnsupportedOperationException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ServiceEndpointInfo implements MetadataProvider {
    private static final Logger logger = Logger.getLogger(decode(decodeChars("")));
    /**
     * These public constants are the reflective field names used by the constructor and the
     * getters.
     */
    public static final String delimiterField = decode(decodeChars(""));
    public static final String innerField = decode(decodeChars(""));
    public static final String valueField = decode(decodeChars(""));
    public static final String hostField = decode(decodeChars(""));
    public static final String rootField = decode(decodeChars(""));
    public static final String portValueField = decode(decodeChars(""));
    public static final String portField = decode(decodeChars(""));
    /**
     * Indices 0 to 4 are warning prefixes for namespace, operation, secondary name, constructor
     * and service name, in that order.
     */
    private static final String[] messages = new String[] { decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")) };

    /**
     * Stays null if the constructor's lookup fails; the getters then pass null to ReflectionUtil.
     */
    private Object target;
    private Object  extra;

    public ServiceEndpointInfo(Object entity) {
        try {
            // The root field is read first and the inner field is read from its value. A failure
            // at either step leaves target unset.
            Object subObject = ReflectionUtil.getFieldValue(entity, rootField);

            target = ReflectionUtil.getFieldValue(subObject, innerField);
                
        } catch (ReflectionException2 e) {
            if (!e.isIgnorable()) {
                logger.warn(messages[3] + e.getMessage(), e);
            }
        }
    }

    public String getServiceName() {
        try {
            // Only ReflectionException2 is caught. A null or non-String field value raises an
            // unchecked exception to the caller.
            Object subObject = ReflectionUtil.getFieldValue (target, hostField);

            String targetString = (String) ReflectionUtil.getFieldValue(subObject, delimiterField);
                
            // Returns the part of the string before the indexOf position; getSecondaryName returns
            // the part after it, reading the same two fields.
            return targetString.substring(0, targetString.indexOf(""));

        } catch (ReflectionException2 e) {
            if (!e.isIgnorable()) {
                logger.warn(messages[4] + e.getMessage(), e);
            }
            return "";
        }
    }

    public String getSecondaryName() {
        try {
            Object subObject = ReflectionUtil.getFieldValue(target, hostField);

            String targetString = (String) ReflectionUtil.getFieldValue(subObject, delimiterField);
                
            // Adding 1 skips the character at the found position, so the two halves together omit
            // exactly that one character.
            return targetString.substring(targetString.indexOf("") + 1, targetString.length());
        } catch (ReflectionException2 e) {
            if (!e.isIgnorable()) {
                logger.warn(messages[2] + e.getMessage(), e);
            }
            return "";
        }
    }

    public String getOperationName() {
        try {
            // The port sub-object is read from target, and its own field supplies the operation
            // name.
            Object subObject = ReflectionUtil.getFieldValue(target, portField);
            String port = (String) ReflectionUtil.getFieldValue(subObject, portValueField);
                
            return port;

        } catch (ReflectionException2 e) {
            if (!e.isIgnorable()) {
                logger.warn(messages[1] + e.getMessage(), e);
            }
            return "";
        }
    }

    public String getDetail() {
        throw new UnsupportedOperationException();
    }

    public String getSignature() {
        throw new UnsupportedOperationException();
    }

    public String getNamespace() {
        try {
            Object value = ReflectionUtil.getFieldValue (target, valueField);

            // The cast means a non-String value throws ClassCastException rather than returning
            // "".
            return (String) value;

        } catch (ReflectionException2 e) {
            if (!e.isIgnorable()) {
                logger.warn(messages[0] + e.getMessage(), e);
            }
            return "";
        }
    }
  	/**
  	 * A one-character input is XORed with 118 before decode applies its index-0 key of 16.
  	 */
  	private static char[] decodeChars(String str) {
  		char[] chars = str.toCharArray();
		
		if(chars.length == 1)
  			chars[0] ^= 118;

  		return chars;
  	}   	  	
   	// XOR-decodes an obfuscated string literal
   	private static String decode(char[] chars) {
   		int size = chars.length;

   		// The five keys repeat by index modulo 5; for example, index 12 uses case 2, which is 42.
   		for(int i = 0; i < size; i++) {
   			switch(i % 5) {
   				case 0 : { chars[i] ^= 16; break; }
   				case 1 : { chars[i] ^= 24; break; }
   				case 2 : { chars[i] ^= 42; break; }
   				case 3 : { chars[i] ^= 98; break; }
   				default : { chars[i] ^= 118; }
   			}
   		}

   		return new String(chars).intern();
   	}
}
