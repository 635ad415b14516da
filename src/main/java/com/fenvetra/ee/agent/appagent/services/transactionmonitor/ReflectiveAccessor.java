/*
 * Reads named attributes from an arbitrary object by reflection and turns them into String, int or
 * boolean values. Every typed getter goes through getAttribute. getAttribute calls a
 * single-String-argument method on the target with the attribute name and maps a result of one
 * particular class to null. The getters then call a no-argument method on the result to get its
 * text and parse it. All methods are static and pass ReflectionException on to the caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ParameterTypes;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;

public class ReflectiveAccessor {
    /**
     * Method and class names used by the reflective calls, filled by the static block.
     */
    private static final String[] strings;

    /**
     * Returns null when the attribute is absent; otherwise the text from a no-argument method
     * called on the attribute object.
     */
    public static String getString(Object task, String name) throws ReflectionException {
        Object value = ReflectiveAccessor.getAttribute(task, name);
        if (value == null) {
            return null;
        }
        return (String) ReflectionUtil.invokeNoArg(value, strings[3]);
    }

    /**
     * defaultValue applies only when the attribute is absent; a present value whose text does not
     * parse yields -1, e.g. absent with default 5 gives 5, but present with text "abc" gives -1.
     */
    public static int getInt(Object task, String name, int defaultValue) throws ReflectionException {
        Object value = ReflectiveAccessor.getAttribute(task, name);
        if (value == null) {
            return defaultValue;
        }
        return StringUtils.parseInt((String) ReflectionUtil.invokeNoArg(value, strings[2]), -1);
    }

    /**
     * Absent attributes and unparsable text both give false.
     */
    public static boolean getBoolean(Object task, String name) throws ReflectionException {
        Object value = ReflectiveAccessor.getAttribute(task, name);
        if (value == null) {
            return false;
        }
        return StringUtils.parseBoolean((String) ReflectionUtil.invokeNoArg(value, strings[2]), false);
    }

    /**
     * A result whose class name equals strings[1] stands for a missing attribute and becomes null,
     * which lets the typed getters apply their defaults.
     */
    public static Object getAttribute(Object task, String name) throws ReflectionException {
        boolean accessorFlag = RuntimeFlags.accessorFlag;
        Object value = ReflectionUtil.invokeMethod(task, strings[0], ParameterTypes.SINGLE_STRING, new Object[]{name});
        if (strings[1].equals(value.getClass().getName())) {
            return null;
        }
        if (accessorFlag) {
            RuntimeFlags.stateFlag = !RuntimeFlags.stateFlag;
        }
        return value;
    }

    static {
        // Builds the four names by XORing each character against a key repeating every five
        // positions, then interning them.
        String[] stringArray = new String[4];
        char[] cArray = "".toCharArray();
        int n = cArray.length;
        for (int i = 0; n > i; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 20;
                    break;
            }
            cArray[i] = (char) (cArray[i] ^ key);
        }
        stringArray[0] = new String(cArray).intern();
        cArray = "".toCharArray();
        n = cArray.length;
        for (int i = 0; n > i; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 20;
                    break;
            }
            cArray[i] = (char) (cArray[i] ^ key);
        }
        stringArray[1] = new String(cArray).intern();
        cArray = "".toCharArray();
        n = cArray.length;
        for (int i = 0; n > i; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 20;
                    break;
            }
            cArray[i] = (char) (cArray[i] ^ key);
        }
        stringArray[2] = new String(cArray).intern();
        cArray = "".toCharArray();
        n = cArray.length;
        for (int i = 0; n > i; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 20;
                    break;
            }
            cArray[i] = (char) (cArray[i] ^ key);
        }
        stringArray[3] = new String(cArray).intern();
        strings = stringArray;
    }
}
