/*
 * Carries everything reported for one request segment: its identity (business transaction, request
 * GUID, component and node IDs), timings, a user-experience verdict, its exit calls, its place in
 * a call chain, an optional snapshot with a call graph, HTTP and thread details, and log messages
 * and business data as name-value pairs. Most fields are write-only; getters exist only for the
 * deep-dive flags and offset, the transaction ID, the request GUID, exit calls, summary, logs,
 * business data, deep-dive policy and diagnostic session GUID. No field is checked or derived from
 * another, so related fields are kept consistent only by whoever sets them.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

public class RequestSegmentData {
    private boolean delayedDeepDive;
    /**
     * Stored and returned unchanged; the class does not tie it to delayedDeepDive, so a nonzero
     * offset can sit beside a false flag.
     */
    private int delayedDeepDiveOffSet;
    private long businessTransactionId;
    private String requestGUID;
    /**
     * Null until set; getSnapshotExitCalls returns this same array, so callers share it, and
     * SnapshotExitCall.EMPTY gives a shared zero-length array where there are none.
     */
    private SnapshotExitCall[] snapshotExitCalls;
    private long applicationComponentNodeId;
    private RequestUserExperience userExperience;
    private long serverStartTime;
    /**
     * The flag and exitCallsDataTruncationMessage are set separately; a false flag does not clear
     * the message.
     */
    private boolean exitCallsDataTruncated;
    private String exitCallsDataTruncationMessage;
    private long endToEndLatency;
    /**
     * Kept as a raw int, unlike userExperience, which holds a RequestUserExperience; nothing here
     * maps between the two.
     */
    private int endToEndUserExperience;
    private boolean firstInChain;
    private String callChain;
    /**
     * Write-only here, and TransactionSnapshotData in turn only lets its CallGraph be set, so the
     * call graph cannot be read back through this object.
     */
    private TransactionSnapshotData snapshotData;
    private boolean hasDeepDiveData;
    private String summary;
    private NameValuePair[] logMessages;
    private String deepDivePolicy;
    private String diagnosticSessionGUID;
    private int timeTakenInMilliSecs;
    private long applicationComponentId;
    private long totalWaitTime;
    private long totalBlockTime;
    private NameValuePair[] transactionProperties;
    private NameValuePair[] businessData;
    private String url;
    private String httpSessionID;
    private NameValuePair[] httpParameters;
    private String stallDump;
    private String threadID;
    private String threadName;
    private long localStartTime;
    /**
     * The setter stores the caller's array without copying, so later changes to that array show up
     * here.
     */
    private long[] serviceEndPointIds;
    private String snapshotExitSequence;

    public boolean isDelayedDeepDive() {
        return delayedDeepDive;
    }

    public void setDelayedDeepDive(boolean delayedDeepDive) {
        this.delayedDeepDive = delayedDeepDive;
    }

    public int getDelayedDeepDiveOffSet() {
        return delayedDeepDiveOffSet;
    }

    public void setDelayedDeepDiveOffSet(int delayedDeepDiveOffSet) {
        this.delayedDeepDiveOffSet = delayedDeepDiveOffSet;
    }

    public long getBusinessTransactionId() {
        return businessTransactionId;
    }

    public void setBusinessTransactionId(long businessTransactionId) {
        this.businessTransactionId = businessTransactionId;
    }

    public String getRequestGUID() {
        return requestGUID;
    }

    public void setRequestGUID(String requestGUID) {
        this.requestGUID = requestGUID;
    }

    public SnapshotExitCall[] getSnapshotExitCalls() {
        return snapshotExitCalls;
    }

    public void setSnapshotExitCalls(SnapshotExitCall[] snapshotExitCalls) {
        this.snapshotExitCalls = snapshotExitCalls;
    }

    public void setApplicationComponentNodeId(long applicationComponentNodeId) {
        this.applicationComponentNodeId = applicationComponentNodeId;
    }

    /**
     * One of two overloads for the same field; this one takes the enum directly and accepts null.
     */
    public void setUserExperience(RequestUserExperience userExperience) {
        this.userExperience = userExperience;
    }

    /**
     * Converts with RequestUserExperience.valueOf, which needs the exact constant name: SLOW
     * works, while slow or Slow throws IllegalArgumentException and null throws
     * NullPointerException. In each failing case the previous value stays in place.
     */
    public void setUserExperience(String userExperience) {
        this.userExperience = RequestUserExperience.valueOf(userExperience);
    }

    public void setServerStartTime(long serverStartTime) {
        this.serverStartTime = serverStartTime;
    }

    public boolean isExitCallsDataTruncated() {
        return exitCallsDataTruncated;
    }

    public void setExitCallsDataTruncated(boolean exitCallsDataTruncated) {
        this.exitCallsDataTruncated = exitCallsDataTruncated;
    }

    public void setExitCallsDataTruncationMessage(String exitCallsDataTruncationMessage) {
        this.exitCallsDataTruncationMessage = exitCallsDataTruncationMessage;
    }

    public void setEndToEndLatency(long endToEndLatency) {
        this.endToEndLatency = endToEndLatency;
    }

    public void setEndToEndUserExperience(int endToEndUserExperience) {
        this.endToEndUserExperience = endToEndUserExperience;
    }

    public boolean isFirstInChain() {
        return firstInChain;
    }

    public void setFirstInChain(boolean firstInChain) {
        this.firstInChain = firstInChain;
    }

    public void setCallChain(String callChain) {
        this.callChain = callChain;
    }

    public void setSnapshotData(TransactionSnapshotData snapshotData) {
        this.snapshotData = snapshotData;
    }

    public boolean isHasDeepDiveData() {
        return hasDeepDiveData;
    }

    public void setHasDeepDiveData(boolean hasDeepDiveData) {
        this.hasDeepDiveData = hasDeepDiveData;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public NameValuePair[] getLogMessages() {
        return logMessages;
    }

    public String getDeepDivePolicy() {
        return deepDivePolicy;
    }

    public String getDiagnosticSessionGUID() {
        return diagnosticSessionGUID;
    }

    public void setTimeTakenInMilliSecs(int timeTakenInMilliSecs) {
        this.timeTakenInMilliSecs = timeTakenInMilliSecs;
    }

    public void setApplicationComponentId(long applicationComponentId) {
        this.applicationComponentId = applicationComponentId;
    }

    public void setTotalWaitTime(long totalWaitTime) {
        this.totalWaitTime = totalWaitTime;
    }

    public void setTotalBlockTime(long totalBlockTime) {
        this.totalBlockTime = totalBlockTime;
    }

    public void setTransactionProperties(NameValuePair[] transactionProperties) {
        this.transactionProperties = transactionProperties;
    }

    public void setBusinessData(NameValuePair[] businessData) {
        this.businessData = businessData;
    }

    public NameValuePair[] getBusinessData() {
        return businessData;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setHttpSessionID(String httpSessionID) {
        this.httpSessionID = httpSessionID;
    }

    public void setHttpParameters(NameValuePair[] httpParameters) {
        this.httpParameters = httpParameters;
    }

    public void setStallDump(String stallDump) {
        this.stallDump = stallDump;
    }

    public void setThreadID(String threadID) {
        this.threadID = threadID;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public void setLocalStartTime(long localStartTime) {
        this.localStartTime = localStartTime;
    }

    public void setServiceEndPointIds(long[] serviceEndPointIds) {
        this.serviceEndPointIds = serviceEndPointIds;
    }

    public void setSnapshotExitSequence(String snapshotExitSequence) {
        this.snapshotExitSequence = snapshotExitSequence;
    }

    public void setLogMessages(NameValuePair[] logMessages) {
        this.logMessages = logMessages;
    }

    public void setDeepDivePolicy(String deepDivePolicy) {
        this.deepDivePolicy = deepDivePolicy;
    }

    public void setDiagnosticSessionGUID(String diagnosticSessionGUID) {
        this.diagnosticSessionGUID = diagnosticSessionGUID;
    }

}
