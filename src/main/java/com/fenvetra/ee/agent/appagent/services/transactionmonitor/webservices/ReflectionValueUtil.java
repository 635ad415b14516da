/*
 * Static helpers that read a string or an object out of a context object by reflection and return
 * null instead of throwing. readPathString follows a fixed three-name field path. readNestedString
 * and readNestedObject both resolve one nested member through resolveNested and then invoke the
 * same one-argument method on it. They differ only in the preset argument array they pass and in
 * whether the result is cast to String. ReflectionException2 failures are logged at debug level
 * only.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.reflect.ReflectConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ReflectionValueUtil {
    /**
     * The logger name is a decoded prefix followed by the class's simple name.
     */
    private static final Logger logger = Logger.getLogger(decode(decodeChars("")) + ReflectionValueUtil.class.getSimpleName());

    /**
     * Each argument array has one element, is shared by every call, and is written only in the
     * static block below.
     */
    private static final Object[] nameArgs = new Object[1];
    private static final Object[] objectArgs = new Object[1];

    /**
     * These are the field names, in order, that getFieldValueByPath follows from the context.
     */
    private static final String[] lookupPath = new String[] {
            decode(decodeChars("")),
            decode(decodeChars("")),
            decode(decodeChars(""))
    };

    static {
        // Static initialisation fills both argument arrays when the class loads, before any public
        // method can run.
        nameArgs[0] = decode(decodeChars(""));
        objectArgs[0] = decode(decodeChars(""));
    }

    /**
     * Index 1 is the member name used by resolveNested, 2 is the method invoked on that member,
     * and 0, 3 and 4 are debug texts for the three readers.
     */
    private static final String[] messages = new String[]{
            decode(decodeChars("")),
            decode(decodeChars("")),
            decode(decodeChars("")),
            decode(decodeChars("")),
            decode(decodeChars("")),
            };

    /**
     * Returns null on any ReflectionException2. A non-String value at the end of the path throws
     * ClassCastException instead, because that exception is not caught.
     */
    public static String readPathString(Object context) {
        try {
            String value =
                    (String) ReflectionUtil.getFieldValueByPath(
                            context,
                            lookupPath);
                
            return value;
        } catch (ReflectionException2 e) {
            // Failures are silent unless debug logging is enabled.
            if (logger.isDebugEnabled()) {
                logger.debug(
                        messages[0],
                        e);
            }
        }
        return null;
    }

    public static String readNestedString(Object context) {
        try {
            Object handler = resolveNested(context);
            // A missing nested member returns null without attempting the invocation.
            if (handler == null) {
                return null;
            }

            // nameArgs is passed as the single argument. The result is cast to String, so any
            // other type escapes as a ClassCastException.
            String ws = (String) ReflectionUtil.invokeMethod(
                   handler,
                   messages[2],
                   ReflectConstants.ONE_PARAMETER_TYPES,
                   nameArgs);

            return ws;

        } catch (ReflectionException2 e) {
            if (logger.isDebugEnabled()) {
                logger.debug(
                        messages[3],
                        e);
            }
        }
        return null;
    }

    public static Object readNestedObject(Object context) {
        try {
            Object handler = resolveNested(context);
            if (handler == null) {
                return null;
            }

            // The same method as in readNestedString, called with objectArgs, with the result
            // returned uncast.
            Object value = ReflectionUtil.invokeMethod(
                   handler,
                   messages[2],
                   ReflectConstants.ONE_PARAMETER_TYPES,
                   objectArgs);
            return value;
        } catch (ReflectionException2 e) {
            if (logger.isDebugEnabled()) {
                logger.debug(
                        messages[4],
                        e);
            }
        }
        return null;
    }

    /**
     * Both nested readers share this lookup, so they always inspect the same member. Exceptions
     * propagate to their catch blocks.
     */
    private static Object resolveNested(Object context) throws ReflectionException2 {
        return ReflectionUtil.findMemberValue(
            context,
            messages[1],
            true);
    }
  	/**
  	 * A one-character input is XORed with 70 here, and decode XORs position 0 with 70 again.
  	 */
  	private static char[] decodeChars(String str) {
  		char[] chars = str.toCharArray();
		
		if(chars.length == 1)
  			chars[0] ^= 70;

  		return chars;
  	}   	  	
   	// XOR-decodes an obfuscated string literal
   	private static String decode(char[] chars) {
   		int size = chars.length;

   		// Keys repeat every five characters by index modulo 5; for example, index 6 uses case 1
   		// and is XORed with 111.
   		for(int i = 0; i < size; i++) {
   			switch(i % 5) {
   				case 0 : { chars[i] ^= 70; break; }
   				case 1 : { chars[i] ^= 111; break; }
   				case 2 : { chars[i] ^= 96; break; }
   				case 3 : { chars[i] ^= 100; break; }
   				default : { chars[i] ^= 70; }
   			}
   		}

   		return new String(chars).intern();
   	}
}
