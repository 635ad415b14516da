/*
 * Wraps one ProcessAllocationGraph so it can sit in ProcessSnapshotData beside the call-graph
 * wrapper; the field is null until setAllocationGraph is called.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public class ProcessAllocationGraphData {
    private ProcessAllocationGraph allocationGraph;

    public ProcessAllocationGraph getAllocationGraph() {
        return allocationGraph;
    }

    public void setAllocationGraph(ProcessAllocationGraph allocationGraph) {
        this.allocationGraph = allocationGraph;
    }

}
