/*
 * Implements AgentRunnable to report two counters kept by JdbcProviderResolver. On each run it
 * checks that both counters are nonzero, writes them to JdbcProviderResolver's logger as one info
 * line, and then sets both back to zero.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.util.javaspecific.AgentRunnable;

/**
 * Logs the two counters of JdbcProviderResolver when both are set and resets them.
 */
final class BatchCountReporter implements AgentRunnable {
    public void run() {
        // If either counter is zero, nothing is logged and neither is reset, so a nonzero count
        // carries over to a later run.
        if (JdbcProviderResolver.getWarningCount() != 0 && JdbcProviderResolver.getEventCount() != 0) {
            JdbcProviderResolver.getLogger().info(BatchCountReporter.strings[0] + JdbcProviderResolver.getWarningCount() + BatchCountReporter.strings[1] + JdbcProviderResolver.getEventCount() + "");

            // Resetting only after logging means each report covers the counts gathered since the
            // previous report.
            JdbcProviderResolver.setWarningCount(0);
            JdbcProviderResolver.setEventCount(0);
        }
    }

    /**
     * Decoded message texts.
     */
    private static final String[] strings;

    static {
        String[] tmp1 = new String[2];
        tmp1[0] = decode("".toCharArray());
        tmp1[1] = decode("".toCharArray());
        strings = tmp1;
    }

    /** Removes the XOR mask from the characters */
    private static String decode(char[] chars) {
        // Each character is XORed in place with a key picked by its index mod 5, so the key
        // pattern repeats every five characters; applying the same keys again would restore the
        // input.
        for (int i = 0, l = chars.length; i < l; i++) {
            char key;
            switch (i % 5) {
                case 0:
                    key = '}';
                    break;
                case 1:
                    key = '\u0010';
                    break;
                case 2:
                    key = '`';
                    break;
                case 3:
                    key = '\n';
                    break;
                default:
                    key = 'I';
                    break;
            }
            chars[i] ^= key;
        }
        // intern() returns the pooled canonical instance of the unmasked text.
        return new String(chars).intern();
    }
}
