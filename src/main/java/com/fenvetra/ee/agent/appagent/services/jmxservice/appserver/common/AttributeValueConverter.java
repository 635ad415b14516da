/*
 * Converts a JMX attribute value into a Long. readAttributeLong either converts the target object
 * itself, when the definition has no getter chain, or walks that chain by reflection and passes
 * the result to toLong. toLong turns numbers, booleans and numeric strings into a Long and returns
 * null for any other input. The logger and the log-message fragments are set up in static blocks,
 * so they exist before any method runs.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.jmx.JMXAttributeDefinition;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class AttributeValueConverter
{
    private static Logger logger;
    static
    {
        logger = Logger.getLogger(decodeToString(toCharsForDecoding("")));
    }

    // Strings decoded statically at the bottom of this file
    private static final String[] lookupStrings;
    static
    {
        // Holds the log-message fragments: index 0 goes before the attribute name in reflection
        // errors, and indexes 1 and 2 go around the value in debug output.
        lookupStrings = new String[]
        {
            decodeToString(toCharsForDecoding(
		            		            			"")),                   // 0
            decodeToString(toCharsForDecoding(
		            		            			"")),                   // 1
            decodeToString(toCharsForDecoding(
		            		            			"")),                   // 2
        };
    }
    
    /**
     * Returns null both when the getter chain throws and when it yields null. The reflection error
     * is logged and not rethrown, so callers cannot tell the two cases apart.
     */
    public static Long readAttributeLong(Object target, JMXAttributeDefinition ad) {
        String attributeName = ad.getGetterChain();
        if (StringUtils.isEmpty(attributeName)) {
            return toLong(target);
        }
 
        Object attributeValue = null;
        try {
            attributeValue = ReflectionUtil.invokeGetterChain(target, attributeName);
        } catch (ReflectionException2 e) {
            logger.error(lookupStrings[0] + attributeName, e);
        }
        if (attributeValue == null)
        {
            return null;
        }
        return toLong(attributeValue);
    }
    
    /**
     * Double and Float values are cut toward zero, so 3.9 gives 3 and -3.9 gives -3. Null, Byte,
     * BigDecimal and other types match no branch and give null.
     */
    protected static Long toLong(Object value) {
        if (logger.isDebugEnabled()) {
            logger.debug(lookupStrings[1] + value + lookupStrings[2]);
        }
        Long ret = null;
        if (value instanceof Long) {
            ret = ((Long) value).longValue();
        } else if (value instanceof Integer) {
            ret = ((Integer) value).longValue();
        } else if (value instanceof Short) {
            ret = ((Short) value).longValue();
        } else if (value instanceof Double) {
            ret = ((Double) value).longValue();
        } else if (value instanceof Float) {
            ret = ((Float) value).longValue();
        } else if (value instanceof Boolean) {
            ret = ((Boolean) value).booleanValue() ? 1L : 0L;
        } else if (value instanceof String) {
            try {
                // Strings are tried as whole numbers first, so "42" gives 42. If that fails they
                // are parsed as double and cut, so "42.7" gives 42, and "abc" leaves null.
                ret = Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                try {
                    ret = Double.valueOf(Double.parseDouble((String) value)).longValue();
                } catch (NumberFormatException e2) {
                    /* Not a double */
                }
            }
        }
        return ret;
    }

    /* Begin string decoding logic */

    private static char[] toCharsForDecoding(String s)
    {
        // Changes only input of exactly one character, by XOR with 33; other input passes through
        // as it is.
        char[] temp = s.toCharArray();
        int weNeedSomethingToChange = 33;
        if (temp.length == 1)
        {
            char c = temp[0];
            c ^= weNeedSomethingToChange;
            temp[0] = c;
        }
        return temp;
    }

    private static String decodeToString(char[] temp)
    {
	    // XORs each character with a key chosen by its position modulo 5, so the keys repeat every
	    // five characters, and interns the result.
	    for (int i = 0, _len = temp.length; i < _len; i++)
	    {
	    	int key;
	    	switch (i % 5)
	    	{
	    	case 0:
	    		key = 113;
	    		break;
	    	case 1:
	    		key = 65;
	    		break;
	    	case 2:
	    		key = 104;
	    		break;
	    	case 3:
	    		key = 121;
	    		break;
	    	default:
	    		key = 33;
	    		break;
	    	}
	    	temp[i] = (char) (temp[i] ^ key);
	    }
        return new String(temp).intern();
    }

    /* End string decoding logic */
}
