package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

/**
 * Ties the page a request served to the snapshot of its business transaction; the errors of the transaction stay
 * hidden from the page until the snapshot shows them.
 */
public class SyncIOIdentifier {

    private volatile Object snapshotData;
    private volatile boolean errorsMasked;

    public void attachSnapshot(Object snapshotData, boolean maskErrors) {
        this.snapshotData = snapshotData;
        this.errorsMasked = maskErrors;
    }

    public Object getSnapshotData() {
        return snapshotData;
    }

    public void unmaskErrors() {
        errorsMasked = false;
    }

    public boolean isErrorsMasked() {
        return errorsMasked;
    }
}
