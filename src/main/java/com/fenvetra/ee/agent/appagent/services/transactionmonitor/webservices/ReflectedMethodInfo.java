/*
 * Supplies web-service metadata for a call described by a reflected Method and the object it runs
 * on, reading everything through ReflectionUtil. The service name comes from a member of the
 * target, then a field of that member, then QNameUtil's local part. The operation name comes from
 * an attribute read off the Method and falls back to the method's own Java name. Reflection
 * failures are logged unless the exception reports itself ignorable, and then become empty
 * strings. Detail, signature and namespace throw UnsupportedOperationException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;

public class ReflectedMethodInfo implements MetadataProvider {
    /**
     * The logger name and every entry of messages are built once at class load by the decode
     * helpers below.
     */
    private static final Logger logger = Logger.getLogger(decode(decodeChars("")));
    private final Method method;
    private final Object target;

    /**
     * Indices 0 and 1 name the field and member walked by getServiceName, 2 and 6 are warning
     * texts, 3 is the fixed secondary name, and 4 and 5 are the two lookup arguments for the
     * method attribute.
     */
    private static final String[] messages = new String[]{
            decode(decodeChars("")),
            decode(decodeChars("")),
            decode(decodeChars("")),
            decode(decodeChars("")),
            decode(decodeChars("")),
            decode(decodeChars("")),
            decode(decodeChars("")),
          };

    /**
     * The method argument is cast at construction, so a non-Method value throws ClassCastException
     * here rather than in a getter.
     */
    public ReflectedMethodInfo(Object target, Object method) {
        this.method = (Method) method;
        this.target = target;
    }

    public String getServiceName() {
        try {
            // The first hop uses getMemberValue on the target and the second uses getFieldValue on
            // the result; a ReflectionException2 from either step, or from QNameUtil, ends in the
            // catch.
            Object handler = ReflectionUtil.getMemberValue(target, messages[1]);
            Object subObject = ReflectionUtil.getFieldValue(handler, messages[0]);
            String nestedName = QNameUtil.getLocalPart2(subObject);
                
            return nestedName;
        } catch (ReflectionException2 ex) {
            // Ignorable failures are not logged, but they still yield an empty service name.
            if (!ex.isIgnorable()) {
                logger.warn(messages[2], ex);
            }
            return "";
        }
    }

    public String getOperationName() {
        // Starting from "" makes a failed lookup reach the fallback below: the attribute read
        // throws, methodName stays "", isEmpty is true, and method.getName() is returned.
        String methodName = "";
        try {
            // The result is cast to String, so an attribute of another type throws
            // ClassCastException, which this catch does not handle.
            methodName = (String) ReflectionUtil.getMethodAttribute(method, messages[5], messages[4]);
        } catch (ReflectionException2 ex) {
            if (!ex.isIgnorable()) {
                logger.warn(messages[6], ex);
            }
        }
        // fall back to the reflected method's own name
        if (StringUtils.isEmpty(methodName)) {
            methodName = method.getName();
        }
            
        return methodName;
    }

    public String getSecondaryName() {
        // Every instance returns the same constant.
        return messages[3];
    }

    public String getDetail() {
        throw new UnsupportedOperationException();
    }

    public String getSignature() {
        throw new UnsupportedOperationException();
    }

    public String getNamespace() {
        throw new UnsupportedOperationException();
    }
  	/**
  	 * Returns the argument's characters unchanged, except that a single-character input is XORed
  	 * with 3 before decode applies its own key to index 0.
  	 */
  	private static char[] decodeChars(String str) {
  		char[] chars = str.toCharArray();
		
		if(chars.length == 1)
  			chars[0] ^= 3;

  		return chars;
  	}   	  	
   	// XOR-decodes an obfuscated string literal
   	private static String decode(char[] chars) {
   		// decode changes the array it is given in place; it does not work on a copy.
   		int size = chars.length;

   		for(int i = 0; i < size; i++) {
   			// The key is chosen by position modulo 5. For example, index 7 gives 7 % 5 = 2 and is
   			// XORed with 95, and indices 4, 9, 14 fall to the default case.
   			switch(i % 5) {
   				case 0 : { chars[i] ^= 50; break; }
   				case 1 : { chars[i] ^= 81; break; }
   				case 2 : { chars[i] ^= 95; break; }
   				case 3 : { chars[i] ^= 55; break; }
   				default : { chars[i] ^= 3; }
   			}
   		}

   		// Interning returns the canonical pooled instance, so equal results share one String
   		// object.
   		return new String(chars).intern();
   	}
}
