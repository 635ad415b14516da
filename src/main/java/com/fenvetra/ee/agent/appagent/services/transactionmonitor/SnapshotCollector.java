/*
 * Keeps a final reference to the snapshot service passed to its constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;

/** The snapshot service a transaction monitor hands the calls it instruments to. */
class SnapshotCollector {
    /**
     * Set once in the constructor and never reassigned.
     */
    private final SnapshotService snapshotService;

    SnapshotCollector(SnapshotService snapshotService) {
        this.snapshotService = snapshotService;
    }
}
