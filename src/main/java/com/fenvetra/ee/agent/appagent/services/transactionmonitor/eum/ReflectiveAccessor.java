/*
 * Reads and sets state on objects whose types are known only at run time, calling their methods by
 * name through ReflectionUtil. Each getter calls a no-argument method and casts the result to
 * Boolean, String or Integer; on a ReflectionException2 it logs the object and returns false, null
 * or 0 instead of throwing. setState calls a method taking a boolean and a long and logs a failure
 * without rethrowing. Method names and log prefixes come from the strings table, which is built at
 * class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ReflectiveAccessor {
    private static final com.fenvetra.util.org.apache.log4j.Logger logger = com.fenvetra.util.org.apache.log4j.Logger.getLogger(xorToString(toXorChars("")));

    private static final String[] strings = new String[]{xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars(""))};

    public static boolean isActive(Object obj) {
        try {
            // Only ReflectionException2 is caught: a null result throws NullPointerException on
            // unboxing, and a result of another type throws ClassCastException, and both reach the
            // caller.
            return (Boolean) ReflectionUtil.invokeNoArgMethod(obj, strings[8]);
        } catch (ReflectionException2 e) {
            logger.error(strings[9] + obj, e);
            return false;
        }
    }

    public static void setState(Object obj, boolean bit, long value) {
        int roothit = RuntimeFlags.accessorCounter;
        try {
            // The method is looked up on obj's own class with the exact primitive types boolean
            // and long. A null obj throws NullPointerException here, which the catch does not
            // handle.
            ReflectionUtil.invokeMethodOnClass(obj.getClass(), obj, strings[0], new Class[]{boolean.class, long.class}, new Object[]{bit ? Boolean.TRUE : Boolean.FALSE, value});
        } catch (ReflectionException2 reflectionException) {
            logger.error(strings[1] + obj, reflectionException);
        }

        if (RuntimeFlags.toggleState) {
            roothit++;
            RuntimeFlags.accessorCounter = roothit;
        }
    }

    public static String getLabel(Object obj) {
        try {
            // A null result is returned as null, the same value that signals a failure.
            return (String) ReflectionUtil.invokeNoArgMethod(obj, strings[5]);
        } catch (ReflectionException2 reflectionException) {
            logger.error(strings[4] + obj, reflectionException);
            return null;
        }
    }

    public static boolean isReady(Object  timingObject) {
        try {
            // Same pattern as isActive; a null or non-Boolean result throws to the caller instead
            // of giving false.
            return (Boolean) ReflectionUtil.invokeNoArgMethod(timingObject, strings[3]);
        } catch (ReflectionException2 e) {
            logger.error(strings[2] + timingObject, e);
            return false;
        }
    }

    public static int getLevel(Object obj) {
        try {
            // A failure returns 0, which callers cannot tell apart from a real level of 0, and a
            // null result throws on unboxing.
            return (Integer) ReflectionUtil.invokeNoArgMethod(obj, strings[7]);
        } catch (ReflectionException2 reflectionException) {
            logger.error(strings[6] + obj, reflectionException);
            return 0;
        }
    }

    // Single-character strings get an extra xor before the rolling key is applied
    private static char[] toXorChars(String str) {
        // A one-character string is xored with 98 here, before the position-0 key is applied in
        // xorToString.
        char[] charArray = str.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char) (charArray[0] ^ 98);
        }
        return charArray;
    }

    // Applies a rolling five-value xor key
    private static String xorToString(char[] charArray) {
        // The keys cycle by index modulo 5 through 54, 119, 90, 22 and 98, and each character is
        // changed in place.
        for (int i = 0, len = charArray.length; i < len; i++) {
            char c = charArray[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 119;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 98;
                    break;
            }
            charArray[i] = (char) (c ^ key);
        }
        return new String(charArray).intern();
    }

}
