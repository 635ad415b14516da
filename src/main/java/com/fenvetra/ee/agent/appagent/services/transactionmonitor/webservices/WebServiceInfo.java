/*
 * Supplies web-service metadata from fields read directly off a wrapped entity by reflection. The
 * service and secondary names are QName local parts taken from two fields, and the operation name
 * is a third field cast to String. Ignorable ReflectionException2 failures return "" silently,
 * while others are logged first and then return "". Detail, signature and namespace return null
 * instead of throwing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceInfo implements MetadataProvider {
    /**
     * Public, unlike the private loggers in the sibling providers.
     */
    public static final Logger logger = Logger.getLogger(decode(decodeChars("")));
    public static final String primaryKey = decode(decodeChars(""));
    public static final String firstField = decode(decodeChars(""));
    public static final String secondField = decode(decodeChars(""));
    public static final String thirdField = decode(decodeChars(""));
    /**
     * Only two messages exist, so getOperationName reuses index 1, the secondary-name warning.
     */
    private static final String[] messages = new String[] { decode(decodeChars("")), decode(decodeChars("")), };
    private Object target;

    public WebServiceInfo(Object entity) {
        this.target = entity;
    }

    public String getServiceName() {
        String targetField = null;
        try {
            Object subObject = ReflectionUtil.getFieldValue(target, firstField);
            // A ReflectionException2 from QNameUtil lands in the same catch as a failed field
            // read.
            targetField = QNameUtil.getLocalPart2(subObject);
                
            return targetField;

        } catch (ReflectionException2 e) {
            // Returning early skips the warning; both paths yield the same "".
            if (e.isIgnorable()) {
                return "";
            }

            logger.warn(messages[0] + e.getMessage(), e);
            return "";
        }
    }

    public String getSecondaryName() {
        String targetField = null;
        try {
            Object subObject = ReflectionUtil.getFieldValue(target, secondField);
            targetField = QNameUtil.getLocalPart2(subObject);
                
            return targetField;

        } catch (ReflectionException2 e) {
            if (e.isIgnorable()) {
                return "";
            }

            logger.warn(messages[1] + e.getMessage(), e);
            return "";
        }
    }

    public String getOperationName() {
        String targetField = null;
        try {
            Object subObject = ReflectionUtil.getFieldValue(target, thirdField);
            // A non-String field value throws ClassCastException, which this catch does not
            // handle.
            targetField = (String) subObject;
                
            return targetField;

        } catch (ReflectionException2 e) {
            if (e.isIgnorable()) {
                return "";
            }

            logger.warn(messages[1] + e.getMessage(), e);
            return "";
        }
    }

    public String getDetail() {
        // Callers get null here, not "" or an exception.
        return null;
    }

    public String getSignature() {
        return null;
    }

    public String getNamespace() {
        return null;
    }
  	private static char[] decodeChars(String str) {
  		// A one-character input is XORed with 73 here and then with 38 at index 0 in decode.
  		char[] chars = str.toCharArray();
		
		if(chars.length == 1)
  			chars[0] ^= 73;

  		return chars;
  	}   	  	
   	// XOR-decodes an obfuscated string literal
   	private static String decode(char[] chars) {
   		int size = chars.length;

   		// Each position uses the key for its index modulo 5; for example, index 4 takes the
   		// default branch and is XORed with 73.
   		for(int i = 0; i < size; i++) {
   			switch(i % 5) {
   				case 0 : { chars[i] ^= 38; break; }
   				case 1 : { chars[i] ^= 3; break; }
   				case 2 : { chars[i] ^= 5; break; }
   				case 3 : { chars[i] ^= 63; break; }
   				default : { chars[i] ^= 73; }
   			}
   		}

   		return new String(chars).intern();
   	}
}
