/*
 * Returns the characters of a String in one of two ways: decodeChars first tries reflectChars,
 * which reads a field of the String through ReflectionUtil, and falls back to toCharArray if that
 * read fails. The field name and the debug message both come from the strings table, which is
 * filled once when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

public class CharArrayDecoder {

    /**
     * Filled in the static block below: index 0 is the debug message and index 1 is the field name
     * passed to ReflectionUtil.
     */
    private static final String[] strings;

    static {
        strings = new String[2];
        strings[0] = decodeString("".toCharArray());
        strings[1] = decodeString("".toCharArray());
    }

    static char[] reflectChars(String readCue) throws ReflectionException2 {
        return (char[]) ReflectionUtil.getFieldValue(readCue, CharArrayDecoder.strings[1]);
    }


    // Falls back to a copy of the characters when the reflective read fails.
    static char[] decodeChars(String readCue) {
        try {
            return reflectChars(readCue);
        } catch (Throwable e) {
            SqlParameterBinder.LOG.debug(CharArrayDecoder.strings[0], e);
        }
        return readCue.toCharArray();
    }

    /*****************     String decoder   *********************/

    private static String decodeString(char[] array) {
        for (int i=0, len=array.length; i<len; i++) {
            switch (i % 5) {
                case 0: array[i] ^= 127; continue;
                case 1: array[i] ^= 36; continue;
                case 2: array[i] ^= 86; continue;
                case 3: array[i] ^= 59; continue;
                default: array[i] ^= 114;
            }
        }
        return new String(array).intern();
    }
}
