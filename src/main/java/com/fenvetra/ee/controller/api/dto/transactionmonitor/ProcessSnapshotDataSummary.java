package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public class ProcessSnapshotDataSummary {
    private String summary;
    private long snapshotRequestID;
    private boolean hasDeepDiveData;
    private boolean hasDeepDiveAllocationData;
    private int timeTakenInMilliSecs;

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setSnapshotRequestID(long snapshotRequestID) {
        this.snapshotRequestID = snapshotRequestID;
    }

    public void setHasDeepDiveData(boolean hasDeepDiveData) {
        this.hasDeepDiveData = hasDeepDiveData;
    }

    public void setHasDeepDiveAllocationData(boolean hasDeepDiveAllocationData) {
        this.hasDeepDiveAllocationData = hasDeepDiveAllocationData;
    }

    public void setTimeTakenInMilliSecs(int timeTakenInMilliSecs) {
        this.timeTakenInMilliSecs = timeTakenInMilliSecs;
    }

}
