/*
 * Periodic task that logs proxy timing statistics twice on each run: first the cumulative totals
 * from ProxyHealthMonitor.snapshot, then the change since the previous run from diffSnapshots.
 * Both reports are built by formatReport and written to the monitor's shared LOGGER, each behind a
 * three-line header taken from messages.
 */
package com.appdynamics.ee.agent.proxy;

import java.util.Map;

import com.fenvetra.ee.util.javaspecific.Runnable;

class MetricsReporter implements Runnable {
    @Override
    public void run() {
        Map currSnapshot = ProxyHealthMonitor.snapshot();
        StringBuilder snapshotReport = ProxyHealthMonitor.formatReport(currSnapshot);

        ProxyHealthMonitor.LOGGER.info(messages[3]);
        ProxyHealthMonitor.LOGGER.info(messages[1]);
        ProxyHealthMonitor.LOGGER.info(messages[3]);
        ProxyHealthMonitor.LOGGER.info(snapshotReport);

        // diffSnapshots also keeps currSnapshot as the baseline for the next run, so on the first
        // run the delta report repeats the cumulative figures.
        Map diff = ProxyHealthMonitor.diffSnapshots(currSnapshot);
        StringBuilder reportBuffer = ProxyHealthMonitor.formatReport(diff);

        ProxyHealthMonitor.LOGGER.info(messages[2]);
        ProxyHealthMonitor.LOGGER.info(messages[0]);
        ProxyHealthMonitor.LOGGER.info(messages[2]);
        ProxyHealthMonitor.LOGGER.info(reportBuffer);
    }

    // XOR-decodes an obfuscated literal with a five-value rolling key.
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 65;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern() returns the pooled instance, so equal decoded texts share one String object.
        return new String(chars).intern();
    }

    /**
     * Entries 3, 1, 3 form the header of the cumulative report, and entries 2, 0, 2 form the
     * header of the delta report.
     */
    private static final String[] messages = new String[] { decodeString(""), decodeString(""), decodeString(""), decodeString("") };
}
