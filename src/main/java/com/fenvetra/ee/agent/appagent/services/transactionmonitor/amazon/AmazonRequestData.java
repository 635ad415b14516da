/*
 * Builds a transaction node from the request object in args[0] by reading two fields reflectively,
 * a display name and a type name. Both reads share one try block: if the first read throws, both
 * fields stay unset, and if the second throws, the first value is kept. Each field then falls back
 * to its own default when empty. The display name also serves as the node's label.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class AmazonRequestData extends TransactionNode {

    private static final Logger logger;
    /**
     * Index 4 is the display-name field, index 0 the type field, indexes 1 and 2 their defaults,
     * and index 3 the error log message.
     */
    private static final String[] strings = new String[]{
            toXorString(toCharsXor("")),
            toXorString(toCharsXor("")),
            toXorString(toCharsXor("")),
            toXorString(toCharsXor("")),
            toXorString(toCharsXor(""))
    };

    static {
        logger = Logger.getLogger(toXorString(toCharsXor("")));
    }

    private String displayName;
    private String typeName;

    public AmazonRequestData(Object[] args, AbstractExitCallInterceptor interceptor) {
        super(interceptor);

        // There is no length check on args, so callers must supply at least one argument.
        Object requestObject = args[0];
        try {
        	displayName = String.valueOf((Object) ReflectionUtil.getFieldValue(requestObject, strings[4]));
        	typeName = String.valueOf((Object) ReflectionUtil.getFieldValue(requestObject, strings[0]));
        } catch (ReflectionException2 e) {
        	// Expected reflection failures are not logged and leave the fields for the defaults
        	// below.
        	if (!e.isExpected()) {
        		logger.error(strings[3], e);
        	}
        }

        // The two defaults are applied independently, so a read that succeeds for one field is
        // kept even when the other falls back.
        if (StringUtils.isEmpty(displayName)) {
        	displayName = strings[1];
        }
        if (StringUtils.isEmpty(typeName)) {
        	typeName = strings[2];
        }
    }

    /**
     * getLabel and getDisplayName2 return the same field.
     */
    @Override
    public String getLabel() {
        return displayName;
    }

    public String getDisplayName2() {
        return displayName;
    }

    public String getTypeName() {
        return typeName;
    }

    // Decodes an obfuscated string constant
    private static char[] toCharsXor(String stringToXor) {
        // Only a one-character input is XORed with 81 here before toXorString runs.
        char[] valueChars = stringToXor.toCharArray();
        if(valueChars.length == 1)
            valueChars[0] ^= 81;

        return valueChars;

    }
    /**
     * Keys rotate by index mod 5 through 60, 16, 100, 4 and 81. For example, index 2 uses 100. The
     * result is interned.
     */
    private static String toXorString(char[] stringToXor) {
        char c;
        for (int i = 0, len = stringToXor.length; i < len; i++) {
            c = stringToXor[i];
            switch (i % 5) {
                case 0:
                    c ^= 60;
                    break;
                case 1:
                    c ^= 16;
                    break;
                case 2:
                    c ^= 100;
                    break;
                case 3:
                    c ^= 4;
                    break;
                default:
                    c ^= 81;
            }
            stringToXor[i] = c;
        }
        String clazzName = new String(stringToXor);
        return clazzName.intern();
    }

}
