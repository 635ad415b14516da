/*
 * Carries an id and a timestamp as longs. Both are read-only and 0 on a new instance.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class ProcessSnapshotNodeRequest {
    private long id;
    private long timestamp;

    public long getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
