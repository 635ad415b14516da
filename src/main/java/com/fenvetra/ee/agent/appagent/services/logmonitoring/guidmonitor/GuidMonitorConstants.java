/*
 * Holds the names, parameter type lists, limits and the two ConfigGate descriptors that the GUID
 * monitor code shares. ENTER_HOOK and EXIT_HOOK are built from the same class, monitor and state
 * names and differ in method name, parameter types and hook kind. Every string value is produced
 * once, at class initialisation, by passing a literal through toXorChars and then decodeXorString.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;

public class GuidMonitorConstants {
    public final static String ENTRY_CLASS_NAME = decodeXorString(toXorChars(""));
    public final static String ENTER_METHOD_NAME = decodeXorString(toXorChars(""));
    public final static String EXIT_METHOD_NAME = decodeXorString(toXorChars(""));
    public final static String ALT_KEY = decodeXorString(toXorChars(""));
    public final static String CONTEXT_NAME = decodeXorString(toXorChars(""));
    public final static String MONITOR_CLASS_NAME = decodeXorString(toXorChars(""));
    public final static String DEFAULT_KEY = decodeXorString(toXorChars(""));
    /**
     * Fixed when this class initialises: AgentKernel's enabled state at that moment picks the
     * suffix, and a later change has no effect; GuidLogThrottle uses the result as a String.format
     * pattern with the GUID as its argument.
     */
    public static final String GUID_PREFIX = decodeXorString(toXorChars("")) + (AgentKernel.getInstance().isEnabled() ? decodeXorString(toXorChars("")) : decodeXorString(toXorChars("")));


    public static final String STATE_NAME = decodeXorString(toXorChars(""));
    public final static String FALLBACK_NAME = decodeXorString(toXorChars(""));

    /**
     * ReflectiveInvoker sizes its per-slot caches with this and indexes them by spec.getSlot(), so
     * every slot value in use must be 0 or 1.
     */
    public static final int SLOT_COUNT = 2;
    /**
     * GuidLogThrottle stops calling a hook once its failure count goes above this, so the sixth
     * failure (6 > 5) is the one that logs and trips it.
     */
    public static final int MAX_HITS = 5;
    /**
     * The full and short parameter lists must match the hook methods exactly, because
     * ReflectiveInvoker looks them up with Class.getMethod and gets NoSuchMethodException on any
     * mismatch.
     */
    public static final Class[] ENTER_PARAM_TYPES = {String.class, Object.class};
    public static final Class[] ENTER_SHORT_PARAM_TYPES = {String.class};
    public static final Class[] EXIT_PARAM_TYPES = {String.class, String.class};
    public static final Class[] EXIT_SHORT_PARAM_TYPES = {String.class};
    /**
     * Distinguishes the enter hook from the exit hook; each descriptor is built with one of these
     * two values.
     */
    public static final int ENTER_HOOK_KIND = 0;
    public static final int EXIT_HOOK_KIND = 1;

    public static final ConfigGate ENTER_HOOK = new ConfigGate(
            ENTRY_CLASS_NAME,
            ENTER_METHOD_NAME,
            MONITOR_CLASS_NAME,
            ENTER_PARAM_TYPES,
            STATE_NAME,
            ENTER_SHORT_PARAM_TYPES,
            ENTER_HOOK_KIND
    );

    public static final ConfigGate EXIT_HOOK = new ConfigGate(
            ENTRY_CLASS_NAME,
            EXIT_METHOD_NAME,
            MONITOR_CLASS_NAME,
            EXIT_PARAM_TYPES,
            STATE_NAME,
            EXIT_SHORT_PARAM_TYPES,
            EXIT_HOOK_KIND
    );

    /**
     * Copies the string's characters; only a one-character input has that character XORed with 64,
     * and longer or empty input comes back unchanged.
     */
    private static char[] toXorChars(String in) {
        char[] div = in.toCharArray();
        if (div.length == 1) {
            char c = div[0];
            c ^= 64;
            div[0] = c;
        }

        return div;
    }

    /**
     * XORs each character in place with a key chosen by its index mod 5 (75, 50, 48, 57, 64), so
     * index 7 uses 48. The result is interned, so equal constants share one instance.
     */
    private static String decodeXorString(char[] div) {
        for (int i = 0, divLength = div.length; i < divLength; i++) {
            switch (i % 5) {
                case 0:
                    div[i] = (char) (div[i] ^ 75);
                    break;
                case 1:
                    div[i] = (char) (div[i] ^ 50);
                    break;
                case 2:
                    div[i] = (char) (div[i] ^ 48);
                    break;
                case 3:
                    div[i] = (char) (div[i] ^ 57);
                    break;

                default:
                    div[i] = (char) (div[i] ^ 64);
                    break;
            }
        }
        return new String(div).intern();
    }
}
