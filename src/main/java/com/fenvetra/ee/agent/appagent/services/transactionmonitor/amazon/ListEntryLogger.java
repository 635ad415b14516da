/*
 * Reads a List-valued field from an object by reflection and passes each entry to
 * ReflectiveObjectLogger.logObjectDetails, stopping after the first entry when
 * AgentFlags.controlFlag is non-zero. The static block decodes its two strings inline, with the
 * same position-keyed XOR loop written out twice.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class ListEntryLogger {

    /**
     * Index 0 is the name of the list field, and index 1 is the debug message logged when that
     * field is null.
     */
    private static final String[] strings;

    static {
        String[] temp = new String[2];
        char[] tempChars;
        char c;

        tempChars = "".toCharArray();
        // Keys rotate by index mod 5 through 27, 15, 83, 122 and 69. Unlike the other classes, no
        // single-character step comes first.
        for (int _i = 0, _len = tempChars.length; _i < _len; _i++) {
            c = tempChars[_i];
            switch (_i % 5) {
                case 0:
                    c ^= 27;
                    break;
                case 1:
                    c ^= 15;
                    break;
                case 2:
                    c ^= 83;
                    break;
                case 3:
                    c ^= 122;
                    break;
                default:
                    c ^= 69;
            }
            tempChars[_i] = c;
        }
        temp[0] = new String(tempChars).intern();

        // This loop is identical to the one above. Only the source literal and the target slot
        // differ.
        tempChars = "".toCharArray();
        for (int _i = 0, _len = tempChars.length; _i < _len; _i++) {
            c = tempChars[_i];
            switch (_i % 5) {
                case 0:
                    c ^= 27;
                    break;
                case 1:
                    c ^= 15;
                    break;
                case 2:
                    c ^= 83;
                    break;
                case 3:
                    c ^= 122;
                    break;
                default:
                    c ^= 69;
            }
            tempChars[_i] = c;
        }
        temp[1] = new String(tempChars).intern();

        strings = temp;

    }

    /**
     * Reflection and class-loading exceptions from the field read or from logObjectDetails
     * propagate unchanged. A field value that is not a List fails the cast with
     * ClassCastException.
     */
    public static void logListEntries(Logger logger, String labelValue, Object listObject) throws ReflectionException2, ClassNotFoundException {
        // The flag is read once before the loop, so a change during iteration has no effect on
        // this call.
        int controlFlag = AgentFlags.controlFlag;

        List list = (List) ReflectionUtil.getFieldValue(listObject, strings[0]);
        if (list == null) {
            logger.debug(strings[1]);
            return;
        }

        // Null entries are passed through as they are; logObjectDetails logs them at debug level
        // and returns.
        for (Object listEntry : list) {
            ReflectiveObjectLogger.logObjectDetails(logger, labelValue, listEntry);
            // Stop after the first entry when the control flag is set
            if (controlFlag != 0) {
                break;
            }
        }
    }

}
