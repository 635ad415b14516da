/*
 * Wraps one ProcessCallGraph for the snapshotData field of ProcessSnapshotData; it is null until
 * setCallGraph is called.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public class ProcessCallGraphData {
    private ProcessCallGraph callGraph;

    public ProcessCallGraph getCallGraph() {
        return callGraph;
    }

    public void setCallGraph(ProcessCallGraph callGraph) {
        this.callGraph = callGraph;
    }

}
