/*
 * Holds two values written through setters, each call overwriting the last. Both fields are
 * volatile, so a write on one thread is seen on others without locking.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/** What agents of other languages told the proxy of snapshots across applications. */
public class CrossAppSnapshotState {

    private volatile boolean incomingSnapshotEnabled;
    /**
     * Stays null until the first setter call.
     */
    private volatile String upstreamSnapshotGuid;

    /** Whether a request another application sent may be snapshotted when that application snapshotted it. */
    public void setIncomingSnapshotEnabled(boolean incomingSnapshotEnabled) {
        this.incomingSnapshotEnabled = incomingSnapshotEnabled;
    }

    /** The GUID of the snapshot, in the calling application, that the last snapshot continued. */
    public void setUpstreamSnapshotGuid(String upstreamSnapshotGuid) {
        this.upstreamSnapshotGuid = upstreamSnapshotGuid;
    }
}
