/*
 * Builds a transaction node whose label is one field read reflectively from the first argument of
 * a call handled by SnsExitInterceptor. It accepts a null or empty argument array, and any failed
 * or empty read ends with a fixed default value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class AmazonValueData extends TransactionNode {

    private static final Logger logger;
    /**
     * Index 2 is the field name, index 1 the error log message and index 0 the default value.
     */
    private static final String[] strings = new String[]{
            toXorString(toCharsXor("")),
            toXorString(toCharsXor("")),
            toXorString(toCharsXor(""))
    };

    static {
        logger = Logger.getLogger(toXorString(toCharsXor("")));
    }

    private String value;

    public AmazonValueData(Object[] args, SnsExitInterceptor interceptor) {
        super(interceptor);

        // If args is null or empty, requestObject stays null and is handed to getFieldValue as is.
        // A ReflectionException2 raised from that lands in the catch below.
        Object requestObject = null;

        if (args != null && args.length > 0) {
            requestObject = args[0];
        }

        try {
            value = String.valueOf((Object) ReflectionUtil.getFieldValue(requestObject, strings[2]));
        } catch (ReflectionException2 e) {
            if (!e.isExpected()) {
                logger.error(strings[1], e);
            }
        }

        // This runs after the try, so both a thrown read and an empty field give the default.
        if (StringUtils.isEmpty(value)) {
            value = strings[0];
        }
    }

    @Override
    public String getLabel() {
        return value;
    }

    public String getValue() {
        return value;
    }


    // Decodes an obfuscated string constant
    private static char[] toCharsXor(String stringToXor) {
        // Only a one-character input is XORed with 116 here before toXorString runs.
        char[] valueChars = stringToXor.toCharArray();
        if(valueChars.length == 1)
            valueChars[0] ^= 116;

        return valueChars;
    }


    /**
     * Keys rotate by index mod 5 through 32, 62, 99, 12 and 116. For example, index 4 uses 116 and
     * index 6 uses 62. The result is interned.
     */
    private static String toXorString(char[] stringToXor) {
        char c;
        for (int i = 0, len = stringToXor.length; i < len; i++) {
            c = stringToXor[i];
            switch (i % 5) {
                case 0:
                    c ^= 32;
                    break;
                case 1:
                    c ^= 62;
                    break;
                case 2:
                    c ^= 99;
                    break;
                case 3:
                    c ^= 12;
                    break;
                default:
                    c ^= 116;
            }
            stringToXor[i] = c;
        }
        String clazzName = new String(stringToXor);
        return clazzName.intern();
    }

}
