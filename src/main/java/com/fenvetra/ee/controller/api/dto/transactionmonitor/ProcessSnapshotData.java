/*
 * Bundles one process snapshot: the call-graph wrapper, the allocation-graph wrapper, a summary,
 * transaction properties as name-value pairs, and per-transaction call rows. The graphs and
 * summary have getters and setters, while properties and btCalls can only be set. No constructor
 * or setter fills or checks any part, so each getter can return null and readers must test it.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

public class ProcessSnapshotData {
    /**
     * Reaching the call graph takes two steps, getSnapshotData().getCallGraph(), and either step
     * can yield null.
     */
    private ProcessCallGraphData snapshotData;
    private ProcessAllocationGraphData allocationData;
    private ProcessSnapshotDataSummary processSnapshotDataSummary;
    private NameValuePair[] transactionProperties;
    /**
     * Uses the same ProcCallElementBTData row type that ProcCallElement holds.
     */
    private ProcCallElementBTData[] btCalls;

    public ProcessCallGraphData getSnapshotData() {
        return snapshotData;
    }

    public void setSnapshotData(ProcessCallGraphData snapshotData) {
        this.snapshotData = snapshotData;
    }

    public ProcessAllocationGraphData getAllocationData() {
        return allocationData;
    }

    public void setAllocationData(ProcessAllocationGraphData allocationData) {
        this.allocationData = allocationData;
    }

    public ProcessSnapshotDataSummary getProcessSnapshotDataSummary() {
        return processSnapshotDataSummary;
    }

    public void setProcessSnapshotDataSummary(ProcessSnapshotDataSummary processSnapshotDataSummary) {
        this.processSnapshotDataSummary = processSnapshotDataSummary;
    }

    public void setTransactionProperties(NameValuePair[] transactionProperties) {
        this.transactionProperties = transactionProperties;
    }

    public void setBtCalls(ProcCallElementBTData[] btCalls) {
        this.btCalls = btCalls;
    }

}
