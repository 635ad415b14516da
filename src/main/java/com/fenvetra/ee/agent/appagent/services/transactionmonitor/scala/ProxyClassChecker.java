/*
 * Decides whether an object counts as a proxy by reading one named field through ReflectionUtil
 * and comparing the runtime class name of that field's value with a fixed name. Instances come
 * from the package constructor taking a ConstructorMarker, and checks that do not match are
 * counted in AgentFlags.checkCounter when counting is enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

final class ProxyClassChecker implements ReflectionChecker {

    /**
     * Slot 1 is the field name read, slot 2 the class name compared, slots 0 and 3 the debug
     * messages for the null and match outcomes.
     */
    private static final String[] strings = new String[]{
            ProxyClassChecker.proxyCheckerCharsDecrypt("".toCharArray()),
            ProxyClassChecker.proxyCheckerCharsDecrypt("".toCharArray()),
            ProxyClassChecker.proxyCheckerCharsDecrypt("".toCharArray()),
            ProxyClassChecker.proxyCheckerCharsDecrypt("".toCharArray())
    };

    private ProxyClassChecker() {

    }

    ProxyClassChecker(final ConstructorMarker marker) {
        this();
    }

    // Decodes an encoded string constant with a repeating five-value XOR key
    private static String proxyCheckerCharsDecrypt(final char[] chars) {
        for (int i = 0, len = chars.length; i < len; i += 1) {
            switch (i % 5) {
                case 0:
                    chars[i] = (char) (chars[i] ^ 74);
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 81);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 22);
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 5);
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 12);
                    break;
            }
        }
        return new String(chars).intern();
    }

    public boolean isProxy(final Logger log, final Object proxy) {
        // The counter is read before any check; a non-null value that does not match stores that
        // read plus one, e.g. 4 becomes 5, while a null value or a match leaves it unchanged.
        int i = AgentFlags.checkCounter;

        final Object integrator = ReflectionUtil.getFieldValue(log, proxy, strings[1]);
        if (integrator == null) {
            log.debug(strings[0]);
            return false;
        }

        if (integrator.getClass().getName().equals(strings[2])) {
            log.debug(strings[3]);
            return true;
        }

        if (AgentFlags.countingEnabled) {
            AgentFlags.checkCounter = ++i;
        }

        return false;
    }
}
