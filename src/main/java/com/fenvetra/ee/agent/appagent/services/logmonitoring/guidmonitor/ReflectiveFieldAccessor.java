package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Reflective field accessor class for GUID monitoring. Reads and writes string values on objects through
 * reflection.
 */
public class ReflectiveFieldAccessor {
    /**
     * Logger for reflection failures; unexpected ones go to error and expected ones to debug.
     */
    private static final Logger LOG = Logger.getLogger(decodeXorString(toXorChars("")));
    /**
     * Indices 0 to 4 are method and class names used by setStringValue; 5 and 6 are the log
     * prefixes for read and write failures.
     */
    private static final String[] MESSAGES = new String[]{
            decodeXorString(toXorChars("")),
            decodeXorString(toXorChars("")),
            decodeXorString(toXorChars("")),
            decodeXorString(toXorChars("")),
            decodeXorString(toXorChars("")),
            decodeXorString(toXorChars("")),
            decodeXorString(toXorChars(""))
    };
    /**
     * Indexed by fieldIdx, so only 0 or 1 are valid; any other index throws
     * ArrayIndexOutOfBoundsException, which is not a ReflectionException and so is not caught by
     * readStringField.
     */
    private static final String[] FIELD_NAMES = {
            decodeXorString(toXorChars("")),
            decodeXorString(toXorChars(""))
    };
    /**
     * Per slot, the name of a no-argument method whose result is the object that receives the
     * setter call.
     */
    private static final String[] SETTER_NAMES = {
            decodeXorString(toXorChars("")),
            decodeXorString(toXorChars(""))
    };
    /**
     * Per slot, the setter name, called with the matching PARAM_TYPES entry and the new value as
     * its single argument.
     */
    private static final String[] SETTER_METHOD_NAMES = {
            decodeXorString(toXorChars("")),
            decodeXorString(toXorChars(""))
    };
    private static final Class[][] PARAM_TYPES = {SetterParamTypes.FIRST_SLOT_TYPES, SetterParamTypes.SECOND_SLOT_TYPES};

    private static final String[] ALT_NAMES = {
            decodeXorString(toXorChars("")),
            decodeXorString(toXorChars(""))
    };

    /**
     * Read the string value selected by the field index.
     *
     * @return the value, or null if the reflective lookup failed
     */
    public static String readStringField(Object src, int fieldIdx) {
        // A null return can mean either a failed lookup or a method that returned null; callers
        // cannot tell the two apart.
        try {
            return getStringValue( src, fieldIdx);
        } catch (ReflectionException reflE) {
            // Expected failures are logged only at debug; unexpected ones are logged at error
            // first.
            if (!reflE.isExpected()) {
                LOG.error(MESSAGES[5] + reflE.getStackTrace());
                if (!RuntimeFlags.FLOW_FLAG) {
                    return null;
                }
            }
            LOG.debug(MESSAGES[5] + reflE.getStackTrace());
        }
        return null;
    }

    /**
     * Write the specified string.
     *
     * @return true if the value was written, false if the reflective call failed
     */
    public static boolean writeStringField(String newValue, Object src, int slot) {
        // A null newValue writes nothing, yet still returns true, because setStringValue returns
        // without throwing.
        try {
            setStringValue( newValue, src, slot);
            return true;
        } catch (ReflectionException reflE) {
            if (!reflE.isExpected()) {
                LOG.error(MESSAGES[6] + reflE.getStackTrace());
                if (!RuntimeFlags.FLOW_FLAG) {
                    return false;
                }
            }
            LOG.debug(MESSAGES[6] + reflE.getStackTrace());
        }
        return false;
    }


    /**
     * Look up the value named by the field index on the source object and return it as a String.
     *
     * @throws com.fenvetra.ee.agent.util.reflect.ReflectionException
     */
    public static String getStringValue(Object src, int fieldIdx) throws ReflectionException {
        // The result is cast to String, so a non-String return throws ClassCastException, which
        // readStringField does not catch.
        return (String) ReflectionUtil.invokeNoArgMethod(src, FIELD_NAMES[fieldIdx]);
    }


    /**
     * Pass the new value to the setter selected by the slot through reflection. Does nothing for a null value.
     *
     * @throws com.fenvetra.ee.agent.util.reflect.ReflectionException
     */
    public static void setStringValue(String newValue, Object src, int slot) throws ReflectionException {
        // The flag is read once, so every branch below sees the same value.
        boolean flow = RuntimeFlags.FLOW_FLAG;
        Object val = null;
        Object cls = null;
        Object[] args = new Object[]{newValue};
        // Null values are ignored, and a slot other than 0 or 1 matches neither branch, so the
        // call does nothing and throws nothing.
        if (newValue != null) {
            if (slot == 1) {

                // Compares the exact runtime class name, so a subclass of the named class takes
                // the holder path instead.
                String className = src.getClass().getName();
                boolean handled = false;
                // For the matching class, MESSAGES[2] is called directly on src; with the runtime
                // flag clear, handled becomes true and the holder path is skipped.
                if (className.equals(MESSAGES[3])) {
                    ReflectionUtil.invokeMethod(src, MESSAGES[2], PARAM_TYPES[slot], args);
                    handled = !flow;
                }
                if (!handled) {
                    // A null holder from MESSAGES[0] means nothing is written and no exception is
                    // raised.
                    val = ReflectionUtil.invokeNoArgMethod(src, MESSAGES[0]);
                    if (val != null) {
                        // The object returned by SETTER_NAMES[1] on the holder gets the setter
                        // call first.
                        cls = ReflectionUtil.invokeNoArgMethod(val, SETTER_NAMES[slot]);
                        ReflectionUtil.invokeMethod(cls, SETTER_METHOD_NAMES[slot], PARAM_TYPES[slot], args);
                        if (ReflectionUtil.hasMethod(val.getClass(), MESSAGES[1])) {
                            // the holder takes the value as well
                            ReflectionUtil.invokeMethod(val, SETTER_METHOD_NAMES[slot], PARAM_TYPES[slot], args);
                            if (flow) {
                                ReflectionUtil.invokeNoArgMethod(cls, MESSAGES[4]);
                            }
                        } else {
                            // Without the MESSAGES[1] method on the holder, only the inner object
                            // gets the MESSAGES[4] call here.
                            ReflectionUtil.invokeNoArgMethod(cls, MESSAGES[4]);
                        }
                        // The holder receives MESSAGES[4] on both branches, after the inner object
                        // has been updated.
                        ReflectionUtil.invokeNoArgMethod(val, MESSAGES[4]);
                    }
                }
            }
            // Slot 0 takes a single step: fetch the target through SETTER_NAMES[0] on src, then
            // call its setter.
            if (slot == 0) {
                val = ReflectionUtil.invokeNoArgMethod(src, SETTER_NAMES[slot]);
                ReflectionUtil.invokeMethod(val, SETTER_METHOD_NAMES[slot], PARAM_TYPES[slot], args);
            }
        }
    }


    /**
     * Only a one-character input is changed, by XOR with 41.
     */
    private static char[] toXorChars(String in) {
        char[] div = in.toCharArray();
        if (div.length == 1) {
            char c = div[0];
            c ^= 41;
            div[0] = c;
        }

        return div;
    }

    /**
     * Keys by index mod 5 are 121, 90, 6, 18 and 41; for example, index 5 wraps back to 121.
     */
    private static String decodeXorString(char[] div) {
        for (int i = 0, divLength = div.length; i < divLength; i++) {
            switch (i % 5) {
                case 0:
                    div[i] = (char) (div[i] ^ 121);
                    break;
                case 1:
                    div[i] = (char) (div[i] ^ 90);
                    break;
                case 2:
                    div[i] = (char) (div[i] ^ 6);
                    break;
                case 3:
                    div[i] = (char) (div[i] ^ 18);
                    break;

                default:
                    div[i] = (char) (div[i] ^ 41);
                    break;
            }
        }
        return new String(div).intern();
    }
}
