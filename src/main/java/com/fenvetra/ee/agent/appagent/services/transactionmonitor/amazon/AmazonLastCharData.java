/*
 * Builds a transaction node from an intercepted call's first argument: a no-argument method is
 * invoked on that argument by reflection, its result is kept as the label, and the last piece that
 * split produces from it is kept as a separate value. Reflection failures marked as expected are
 * passed over silently, while others are logged. In either case, an empty last piece falls back to
 * a fixed default. The two static helpers turn literal constants into the interned strings used
 * for the method name, log message, default and logger name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class AmazonLastCharData extends TransactionNode {

    private static final Logger logger;
    /**
     * Built once at class initialisation: index 2 names the method invoked on the argument, index
     * 0 is the error log message and index 1 is the fallback for lastChar.
     */
    private static final String[] strings = new String[]{
            toXorString(toCharsXor("")),
            toXorString(toCharsXor("")),
            toXorString(toCharsXor(""))
    };

    static {
        logger = Logger.getLogger(toXorString(toCharsXor("")));
    }

    private String lastChar;
    private String fullValue;

    public AmazonLastCharData(Object[] args, AbstractExitInterceptor interceptor) {
        super(interceptor);
        try {
            // args[0] is read without a length check, so callers must pass at least one argument.
            fullValue = String.valueOf((Object) ReflectionUtil.invokeNoArgMethod(args[0], strings[2]));
            if (fullValue != null) {
                String[] strParts = fullValue.split("");
                // The length guard keeps the index from becoming -1 when split yields no pieces.
                if (strParts.length != 0)
                    lastChar = strParts[strParts.length - 1];
            }
        } catch (ReflectionException2 e) {
            if (!e.isExpected()) {
                logger.error(strings[0], e);
            }
        }

        // This check runs after the try, so a reflection failure and an empty last piece both end
        // with lastChar holding the default.
        if (StringUtils.isEmpty(lastChar)) {
            lastChar = strings[1];
        }
    }

    @Override
    public String getLabel() {
        // fullValue is not given a default, so it stays null when the reflective call threw.
        return fullValue;
    }

    public String getLastChar() {
        return lastChar;
    }


    // Decodes an obfuscated string constant
    private static char[] toCharsXor(String stringToXor) {
        // Only a one-character input is changed here; it is then XORed a second time by the
        // position-0 key in toXorString. toCharArray gives a fresh array, so the in-place edits
        // never touch the literal.
        char[] valueChars = stringToXor.toCharArray();
        if(valueChars.length == 1)
            valueChars[0] ^= 41;

        return valueChars;
    }

    /**
     * Each char is XORed in place with a key picked by index mod 5 (59, 18, 6, 126, 41), so index
     * 7 uses 6. The result is interned so that equal constants share one instance.
     */
    private static String toXorString(char[] stringToXor) {
        char c;
        for (int i = 0, len = stringToXor.length; i < len; i++) {
            c = stringToXor[i];
            switch (i % 5) {
                case 0:
                    c ^= 59;
                    break;
                case 1:
                    c ^= 18;
                    break;
                case 2:
                    c ^= 6;
                    break;
                case 3:
                    c ^= 126;
                    break;
                default:
                    c ^= 41;
            }
            stringToXor[i] = c;
        }
        String clazzName = new String(stringToXor);
        return clazzName.intern();
    }

}
