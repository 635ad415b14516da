/*
 * Looks up one string property on an arbitrary target through JmsReflectionHelper and logs the
 * result with a fixed prefix when debug logging is on. The property name and the prefix are held
 * in a static table, and both entries are built once in the static initializer before
 * describeTarget can run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Reads a string property from the given target and logs it at debug level.
 */
@Deprecated
class DebugTraceHelper {

    private static final String[] decodedStrings;

    /**
     * Slot 0 becomes the log prefix and slot 1 the property name that describeTarget reads.
     */
    static
    {
        String[] result = new String[2];
        String decoded;
        {
            decoded = decodeString("".toCharArray());
        }
        result[0] = decoded;
        {
            decoded = decodeString("".toCharArray());
        }
        result[1] = decoded;

        decodedStrings = result;
    }

    static String describeTarget(Object target, String factoryMethodName, Logger log) {
        String description = JmsReflectionHelper.getStringProperty(target, decodedStrings[1]);
        // The guard skips building the concatenated message when debug output is off, and the
        // looked-up value is returned either way.
        if (log.isDebugEnabled()) {
            log.debug(decodedStrings[0] + description);
        }

        return description;
    }

    /**
     * XORs each char in place with a key picked by index mod 5 and interns the result.
     */
    private static String decodeString(char[] cipher) {
        for (int i = 0, len = cipher.length; i < len; i++) {
            final char key;
            switch (i % 5) {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = '2';
                    break;
                case 2:
                    key = '4';
                    break;
                case 3:
                    key = 'k';
                    break;
                default:
                    key = 'n';
                    break;
            }
            cipher[i] ^= key;
        }
        return new String(cipher).intern();
    }
}
