/*
 * Holds the headline facts of one process snapshot: summary text, request IDs, flags for whether
 * deep-dive call and allocation data exist, a duration in milliseconds, application, component and
 * node IDs, and two start times. Only the summary and request GUID can be read back; every other
 * field is write-only here. There are no checks, so zero, false and null stay in place until a
 * setter runs.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public class ProcessSnapshotDataSummary {
    private String summary;
    private long snapshotRequestID;
    /**
     * Both deep-dive flags are plain booleans; nothing here ties them to whether
     * ProcessSnapshotData actually holds call or allocation graphs.
     */
    private boolean hasDeepDiveData;
    private boolean hasDeepDiveAllocationData;
    /**
     * Being an int, it holds at most 2,147,483,647 ms, about 24.8 days.
     */
    private int timeTakenInMilliSecs;
    private long applicationComponentId;
    private long applicationComponentNodeId;
    private long applicationId;
    private String requestGUID;
    /**
     * serverStartTime and localStartTime are stored separately, and nothing here converts one to
     * the other.
     */
    private long serverStartTime;
    private long localStartTime;

    public String getSummary() {
        return summary;
    }

    public String getRequestGUID() {
        return requestGUID;
    }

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

    public void setApplicationComponentId(long applicationComponentId) {
        this.applicationComponentId = applicationComponentId;
    }

    public void setApplicationComponentNodeId(long applicationComponentNodeId) {
        this.applicationComponentNodeId = applicationComponentNodeId;
    }

    public void setApplicationId(long applicationId) {
        this.applicationId = applicationId;
    }

    public void setRequestGUID(String requestGUID) {
        this.requestGUID = requestGUID;
    }

    public void setServerStartTime(long serverStartTime) {
        this.serverStartTime = serverStartTime;
    }

    public void setLocalStartTime(long localStartTime) {
        this.localStartTime = localStartTime;
    }

}
