/*
 * Holds a single mutable timestamp that code in the same package can read and write.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

class SnapshotTimestamp {
    long timestamp;

    SnapshotTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
