/*
 * Holds one snapshot object in a volatile field, so a value set on one thread is visible to
 * readers on another.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

/**
 * Ties the page a request served to the snapshot of its business transaction.
 */
public class SyncIOIdentifier {

    private volatile Object snapshotData;

    public void attachSnapshot(Object snapshotData, boolean maskErrors) {
        this.snapshotData = snapshotData;
    }

    public Object getSnapshotData() {
        return snapshotData;
    }

    public void unmaskErrors() {
    }
}
