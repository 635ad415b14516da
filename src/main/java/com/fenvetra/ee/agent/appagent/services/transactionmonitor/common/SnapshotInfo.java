/*
 * Collects what a transaction reports for its snapshot, building on the request segment builder
 * with the request guid and the snapshot context that triggered it. The data items go to the
 * builder as formatters. Collected data, duration, entry signature, frames, errors, exit calls and
 * summary are set afterwards one at a time through plain setters. As a TransactionDataAccess it
 * receives the transaction's gathered data through the same two setters other receivers use.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * What a transaction tells of itself for its snapshot: what the snapshot service gathers of the request for its
 * segment, the snapshot that was taken of it and what the builder gathers beside from the transaction.
 */
public class SnapshotInfo extends RequestSegmentBuilder implements TransactionDataAccess {

    /**
     * The only final field; it is set once in the constructor, and every other value can be set or
     * replaced later.
     */
    private final SnapshotContext trigger;
    private Map<String, String> collectedData;
    private long duration;
    private String entrySignature;
    private List<?> frames;
    private Collection<ErrorInfo> errors;
    private List<SnapshotExitCall> exitCalls;
    private String summary;

    public SnapshotInfo(BusinessTransaction2 transaction, String requestGuid, SnapshotContext trigger) {
        // The third argument of the segment builder is always null here.
        super(transaction, requestGuid, null);
        this.trigger = trigger;
    }

    public void setDataItems(List<TransactionDataItem> dataItems) {
        // The items are not kept in a field; they are passed to the builder's setFormatters, so a
        // second call replaces what the first one handed over.
        setFormatters(dataItems);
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

    public void setErrors(Collection<ErrorInfo> errors) {
        this.errors = errors;
    }

    public void setExitCalls(List<SnapshotExitCall> exitCalls) {
        this.exitCalls = exitCalls;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    @Override
    public String toString() {
        // Lists and collections are printed as their sizes, 0 when not set, while the collected
        // data map and the summary are printed in full.
        return "SnapshotInfo[" + super.toString() + ", snapshot=" + trigger + ", duration=" + duration
                + ", entry=" + entrySignature + ", frames=" + (frames == null ? 0 : frames.size())
                + ", exitCalls=" + (exitCalls == null ? 0 : exitCalls.size())
                + ", errors=" + (errors == null ? 0 : errors.size())
                + ", collectedData=" + collectedData + ", summary=" + summary + "]";
    }
}
