/*
 * Attaches a labelled header to a single entry object through a helper class loaded by name. The
 * helper is loaded through the entry's class loader, created, then configured by two
 * string-argument calls: first a fixed argument, then the caller's label. The configured helper is
 * then passed, together with a fixed attribute name, to a two-argument method on the entry. An
 * entry whose class differs from the expected target class is only noted at debug level, and
 * processing still goes ahead.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.util.reflect.ReflectConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ReflectiveObjectLogger {

    private static final String targetClassName;
    private static final String invokeMethodName;
    private static final String loaderClassName;
    private static final String setupMethodName;
    private static final String attachMethodName;
    /**
     * A single argument array, created once and reused on every setup call.
     */
    private static final Object[] setupArgs;

    /**
     * Index 0 prefixes the class-mismatch message, index 1 is the attribute name, index 2 is
     * logged when the helper cannot be created, and index 3 is logged for a null entry.
     */
    private static final String[] strings;

    static {
        char[] XORchars;
        XORchars = toCharsXor("");
        targetClassName = xorToString(XORchars);

        setupMethodName = xorToString(toCharsXor(""));

        XORchars = toCharsXor("");
        invokeMethodName = xorToString(XORchars);


        XORchars = toCharsXor("");
        loaderClassName = xorToString(XORchars);


        attachMethodName = xorToString(toCharsXor(""));

        String[] temp = new String[4];
        temp[0] = xorToString(toCharsXor(""));
        temp[1] = xorToString(toCharsXor(""));
        temp[2] = xorToString(toCharsXor(""));
        temp[3] = xorToString(toCharsXor(""));

        strings = temp;

        setupArgs = new Object[] { xorToString(toCharsXor("")) };
    }

	public static void logObjectDetails(final Logger logger, final String labelValue, final Object logEntryObject) throws ReflectionException2, ClassNotFoundException {
        if (logEntryObject == null) {
            logger.debug(strings[3]);
            return;
        }

        // The isDebugEnabled check avoids building the concatenated message when debug output is
        // off. A mismatch is only reported and never stops the call.
        if (! targetClassName.equals(logEntryObject.getClass().getName()) && logger.isDebugEnabled()) {
            logger.debug(strings[0] + logEntryObject.getClass().getName());          
        }

        // Resolving through the entry's own class loader makes the helper class come from the same
        // loader as the entry's class.
        Object loggerObject = ReflectionUtil.newInstance(loaderClassName, logEntryObject.getClass().getClassLoader());
        // When no helper instance is returned, the entry is left untouched.
        if (loggerObject == null) {
            logger.debug(strings[2]);
        	return;
        }

        // Setup must come before attach, and both must come before the helper is given to the
        // entry, so that the entry receives a fully configured helper.
        ReflectionUtil.invokeMethod(loggerObject, setupMethodName, ReflectConstants.STRING_PARAMS, setupArgs);
        ReflectionUtil.invokeMethod(loggerObject, attachMethodName, ReflectConstants.STRING_PARAMS, new Object[]{labelValue});

        // The second parameter type is the helper's runtime class, and index 1 of strings is the
        // attribute name that getAttributeName also returns.
        ReflectionUtil.invokeMethod(logEntryObject, invokeMethodName,
               new Class[]{String.class, loggerObject.getClass()},
               new Object[]{strings[1], loggerObject});
    }

    /** The name of the message attribute that {@link #logObjectDetails} attaches the header under. */
    static String getAttributeName() {
        return strings[1];
    }

    // Decodes an obfuscated string constant
    private static char[] toCharsXor(String stringToXor) {
    	// Only a one-character input is XORed with 29 here before xorToString runs.
    	char[] valueChars = stringToXor.toCharArray();
        if(valueChars.length == 1)
            valueChars[0] ^= 29;
        return valueChars;
    }
    /**
     * Keys rotate by index mod 5 through 43, 44, 110, 113 and 29. For example, index 3 uses 113.
     * The result is interned.
     */
    private static String xorToString(char[] stringToXor) {
        char c;
        for (int i = 0, len = stringToXor.length; i < len; i++) {
            c = stringToXor[i];
            switch (i % 5) {
                case 0:
                    c ^= 43;
                    break;
                case 1:
                    c ^= 44;
                    break;
                case 2:
                    c ^= 110;
                    break;
                case 3:
                    c ^= 113;
                    break;
                default:
                    c ^= 29;
            }
            stringToXor[i] = c;
        }
        String clazzName = new String(stringToXor);
        return clazzName.intern();
    }

}
