/*
 * Holds two counters, one for accepted and one for rejected snapshots, both starting at zero.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.spi.LongCounter;

/**
 * How many snapshots of a request the snapshot recorders took and turned away.
 */
public class SnapshotMetrics {

    private final LongCounter acceptedCount = new LongCounter(0L);
    private final LongCounter rejectedCount = new LongCounter(0L);

    public LongCounter getAcceptedCount() {
        // The fields are final, so callers update the returned counters in place rather than
        // replacing them.
        return acceptedCount;
    }

    public LongCounter getRejectedCount() {
        return rejectedCount;
    }
}
