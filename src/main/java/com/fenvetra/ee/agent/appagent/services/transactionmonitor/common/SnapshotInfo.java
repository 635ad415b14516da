package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * What a transaction that ended tells of itself for its snapshot: its business transaction, request and the snapshot
 * that was taken of it, and what the builder gathers from the transaction.
 */
public class SnapshotInfo implements TransactionDataAccess {

    private final BusinessTransaction2 transaction;
    private final String requestGuid;
    private final SnapshotContext trigger;
    private List<TransactionDataItem> dataItems;
    private Map<String, String> collectedData;
    private long duration;
    private String entrySignature;
    private List<?> frames;
    private String threadId;
    private String threadName;
    private long startTime;
    private Collection<ErrorInfo> errors;
    private List<SnapshotExitCall> exitCalls;
    private RequestUserExperience userExperience;
    private String summary;

    public SnapshotInfo(BusinessTransaction2 transaction, String requestGuid, SnapshotContext trigger) {
        this.transaction = transaction;
        this.requestGuid = requestGuid;
        this.trigger = trigger;
    }

    public void setDataItems(List<TransactionDataItem> dataItems) {
        this.dataItems = dataItems;
    }

    public void setCollectedData(Map<String, String> collectedData) {
        this.collectedData = collectedData;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setEntrySignature(String entrySignature) {
        this.entrySignature = entrySignature;
    }

    public void setFrames(List<?> frames) {
        this.frames = frames;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setErrors(Collection<ErrorInfo> errors) {
        this.errors = errors;
    }

    public void setExitCalls(List<SnapshotExitCall> exitCalls) {
        this.exitCalls = exitCalls;
    }

    public void setUserExperience(RequestUserExperience userExperience) {
        this.userExperience = userExperience;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    @Override
    public String toString() {
        return "SnapshotInfo[transaction=" + transaction + ", requestGuid=" + requestGuid + ", snapshot=" + trigger
                + ", userExperience=" + userExperience + ", duration=" + duration + ", startTime=" + startTime
                + ", thread=" + threadId + "/" + threadName + ", entry=" + entrySignature
                + ", frames=" + (frames == null ? 0 : frames.size())
                + ", exitCalls=" + (exitCalls == null ? 0 : exitCalls.size())
                + ", errors=" + (errors == null ? 0 : errors.size())
                + ", dataItems=" + (dataItems == null ? 0 : dataItems.size())
                + ", collectedData=" + collectedData + ", summary=" + summary + "]";
    }
}
