/*
 * Reads a name from intercepted objects by reflection and remembers, per runtime class, which way
 * of reading it worked. resolveName first calls one of METHOD_NAMES, then falls back to
 * FIELD_NAME, and caches METHOD, FIELD or ERROR. readName only calls METHOD_NAME and logs failures
 * through AbstractInterceptor's logger unless the exception is silent. Every string constant is
 * unmasked at class load by toXorChars then xorDecode; static fields initialise in textual order,
 * so METHOD_NAMES can use METHOD_NAME only because it is declared below it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class InterceptorLogs {
    private static final String FIELD_NAME = xorDecode(toXorChars(""));
    private static final String METHOD_NAME = xorDecode(toXorChars(""));
    private static final String[] strings = new String[]{
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))
    };
    private static final Logger LOGGER = Logger.getLogger(xorDecode(toXorChars("")));

    private static final String[] METHOD_NAMES = new String[]{xorDecode(toXorChars("")), METHOD_NAME};
    /**
     * Shared by all callers and keyed by runtime class; an ERROR entry makes later calls for that
     * class return null without any reflection.
     */
    private static Map<Class, ALoggerInterceptorHelper.State> STATE_CACHE = new InterceptorStateMap();

    static String readName(Object target) {
        try {
            // Tries only METHOD_NAME and caches nothing, so every failing call repeats the
            // attempt.
            return (String) ReflectionUtil.invokeMethod(target, METHOD_NAME);
        } catch (ReflectionException2 ex) {
            if (!ex.isSilent()) {
                AbstractInterceptor.LOGGER.error(strings[3] + ReflectionUtil.describe(target), ex);
            }
            return null;
        }
    }

    // Remembers per class whether the name is read by method or by field, or could not be read at all.
    static String resolveName(Object target) {
        Class clazz = target.getClass();
        ALoggerInterceptorHelper.State state = STATE_CACHE.get(clazz);
        // First call for a class: try the method route, then the field route, and cache whichever
        // succeeds so later calls skip the probe that failed.
        if (state == null) {
            try {
                String name = readByMethod(target);
                STATE_CACHE.put(clazz, ALoggerInterceptorHelper.State.METHOD);
                return name;
            } catch (ReflectionException2 ex) {
                try {
                    String name = readByField(target);
                    STATE_CACHE.put(clazz, ALoggerInterceptorHelper.State.FIELD);
                    return name;
                } catch (ReflectionException2 ex2) {
                    // Both routes failed; the class is marked ERROR and is not logged again while
                    // that entry stays.
                    STATE_CACHE.put(clazz, ALoggerInterceptorHelper.State.ERROR);
                    LOGGER.error(strings[2] + clazz.getName());
                    return null;
                }
            }
        } else {
            try {
                String name;
                // The cached state picks the route directly; ERROR or any other state returns
                // null.
                switch (state) {
                    case FIELD:
                        return readByField(target);
                    case METHOD:
                        name = readByMethod(target);
                        break;
                    default:
                        return null;
                }
                return name;
            } catch (ReflectionException2 ex) {
                LOGGER.error(strings[1] + state + strings[0] + clazz.getName() + "", ex);
                STATE_CACHE.put(clazz, ALoggerInterceptorHelper.State.ERROR);
                return null;
            }
        }
    }

    private static String readByMethod(Object target) throws ReflectionException2 {
        return (String) ReflectionUtil.invokeFirstMethod(target, METHOD_NAMES);
    }

    private static String readByField(Object target) throws ReflectionException2 {
        return (String) ReflectionUtil.getFieldValue(target, FIELD_NAME, true);
    }

    static Logger getLogger() {
        return LOGGER;
    }

    private static char[] toXorChars(String s) {
        // Only a one-character input is pre-masked here; any longer string passes through
        // unchanged and is transformed by xorDecode alone.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x69;
        }
        return chars;
    }

    // Undoes the position-dependent XOR mask applied to the string constants.
    private static String xorDecode(char[] chars) {
        // Each char is XORed in place with a mask chosen by its index modulo 5, so index 7 uses
        // the case-2 mask; XOR is its own inverse, so applying the same cycle twice restores the
        // input.
        for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 102;
                    break;
                case 1:
                    mask = 55;
                    break;
                case 2:
                    mask = 96;
                    break;
                case 3:
                    mask = 59;
                    break;
                default:
                    mask = 105;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning returns the pooled instance, so equal decoded constants share one String
        // object.
        return new String(chars).intern();
    }
}
