/*
 * Holds one object and reads a single named field from it by reflection, returning the value's
 * text form or "" when the value is null or cannot be read. Constructing a reader also adds one to
 * the shared AgentFlags.stateCounter whenever AgentFlags.stateEnabled is set. Read failures are
 * logged with a fixed prefix unless they are ignorable.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ReflectiveStringReader {
    private static final Logger logger = Logger.getLogger(decode(decodeChars("")));

    /**
     * Public, so other classes can use the same field name.
     */
    public static final String valueFieldName = decode(decodeChars(""));

    /**
     * Package-private and non-final; only the constructor assigns it here.
     */
    Object target = null;

    private static final String logPrefix = decode(decodeChars(""));

    public ReflectiveStringReader(Object target) {
        // The counter is read before the flag check and written back only when the flag is set, so
        // each construction with the flag on adds exactly one, for example 5 becomes 6.
        int counter = AgentFlags.stateCounter;
        this.target = target;
        if (AgentFlags.stateEnabled) {
            counter++;AgentFlags.stateCounter = counter;
        }
    }

    public String readValueAsString() {
        try {
            Object object = ReflectionUtil.getFieldValue(target, valueFieldName);

            // A null field gives "" rather than the "null" that String.valueOf would produce.
            if (object == null) {
                return "";
            }

            return String.valueOf(object);
        } catch (ReflectionException2 e) {
            if (!e.isIgnorable()) {
                logger.warn(logPrefix + e.getMessage(), e);
            }
            return "";
        }
    }
  	/**
  	 * For a single-character input, the character is XORed with 46 here, then XORed with 4 at
  	 * index 0 in decode.
  	 */
  	private static char[] decodeChars(String str) {
  		char[] chars = str.toCharArray();
		
		if(chars.length == 1)
  			chars[0] ^= 46;

  		return chars;
  	}   	  	
   	// XOR-decodes an obfuscated string literal
   	private static String decode(char[] chars) {
   		// The array is modified in place. The key depends on the index modulo 5, so index 3 and
   		// index 8 both use 110.
   		int size = chars.length;

   		for(int i = 0; i < size; i++) {
   			switch(i % 5) {
   				case 0 : { chars[i] ^= 4; break; }
   				case 1 : { chars[i] ^= 118; break; }
   				case 2 : { chars[i] ^= 14; break; }
   				case 3 : { chars[i] ^= 110; break; }
   				default : { chars[i] ^= 46; }
   			}
   		}

   		return new String(chars).intern();
   	}
}
