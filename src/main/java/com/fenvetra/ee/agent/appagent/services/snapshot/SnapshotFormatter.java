/*
 * Turns snapshot policy names into reason strings, and builds a key=value line of snapshot
 * settings.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;

/**
 * Builds the reason a snapshot policy hands to the snapshot it starts.
 */
public final class SnapshotFormatter {

    private SnapshotFormatter() {
    }

    public static String defaultFormat() {
        return SnapshotPolicy.APPLICATION_STARTUP.name();
    }

    /**
     * Gives the same text as onDemandReason.
     */
    public static String globalReason() {
        return SnapshotPolicy.ON_DEMAND.name();
    }

    public static String onDemandReason() {
        return SnapshotPolicy.ON_DEMAND.name();
    }

    // every n-th request of the transaction is captured
    public static String occurrenceReason(int n) {
        // For n = 5 this gives "OCCURRENCE_SAMPLING 1/5"; n is only concatenated, never divided
        // by.
        return SnapshotPolicy.OCCURRENCE_SAMPLING.name() + " 1/" + n;
    }

    public static String format(boolean enabled, int limit, int callCount, long startTime, int slots) {
        // Example: true, 20, 3, 1000, 4 yields "enabled=true limit=20 calls=3 start=1000 slots=4".
        return "enabled=" + enabled + " limit=" + limit + " calls=" + callCount + " start=" + startTime + " slots=" + slots;
    }
}
