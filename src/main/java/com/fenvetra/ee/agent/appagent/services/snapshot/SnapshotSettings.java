/*
 * Static switches and limits read on the snapshot capture paths; the volatile fields let a change
 * made on one thread be seen by the capturing threads.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * Agent-wide snapshot settings read on the capture paths.
 */
public final class SnapshotSettings {

    public static final int MAX_TOTAL_SNAPSHOTS_PER_BUSINESS_TRANSACTION = 20;

    public static volatile boolean diagnosticSessionsEnabled = true;
    // most detail entries one captured call keeps
    public static volatile int historySize = 20;

    private SnapshotSettings() {
    }
}
