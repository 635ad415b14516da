/*
 * Periodic job that the snapshot service schedules against itself. Each run first expires finished
 * sessions, then expires cooldowns, then runs the SLA check. Expiring first means freed capacity
 * and ended cooldowns already count when the check decides whether to start new sessions. Any
 * throwable is caught and logged as a warning, so one failed run is reported rather than thrown to
 * the scheduler.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.javaspecific.AgentRunnable;

class SnapshotTask implements AgentRunnable {
    private final SnapshotService6 service;
    private static final String logMessage;

    static {
        // XOR-decode the stored message with a repeating five-value key
        char[] chars = "".toCharArray();
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            char c = chars[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 40;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 22;
                    break;
            }
            chars[i] = (char) (c ^ key);
        }
        // Built once when the class loads and reused for every failure warning.
        logMessage = new String(chars).intern();
    }

    SnapshotTask(SnapshotService6 service) {
        this.service = service;
    }

    public void run() {
        try {
            SnapshotService6.getPolicyManager(this.service).expireSnapshots();
            SnapshotService6.getPolicyManager(this.service).expireCooldowns();
            SnapshotService6.runSlaCheck(this.service);
        } catch (Throwable t) {
            SnapshotService6.getLogger().warn(logMessage, t);
        }
    }
}
