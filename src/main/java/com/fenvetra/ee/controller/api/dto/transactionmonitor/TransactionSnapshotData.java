/*
 * Wraps a request's CallGraph for RequestSegmentData; the graph can be set but not read back here.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public class TransactionSnapshotData {
    private CallGraph callGraph;

    public void setCallGraph(CallGraph callGraph) {
        this.callGraph = callGraph;
    }

}
