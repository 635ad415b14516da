package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public class HotspotCallGraph {
    private int[] startTimes;
    private int[] endTimes;
    private int[] transformationIdDetails;
    private int[] indexes;
    private int count;
    private SnapshotExitCall[] exitCalls;

    public HotspotCallGraph(int[] indexes, int[] startTimes, int[] endTimes, int count, SnapshotExitCall[] exitCalls) {
        this.indexes = indexes;
        this.startTimes = startTimes;
        this.endTimes = endTimes;
        this.count = count;
        this.exitCalls = exitCalls;
    }

    public int[] getStartTimes() {
        return startTimes;
    }

    public int[] getEndTimes() {
        return endTimes;
    }

    public int[] getTransformationIdDetails() {
        return transformationIdDetails;
    }

    public int[] getIndexes() {
        return indexes;
    }

    public int getCount() {
        return count;
    }

    public SnapshotExitCall[] getExitCalls() {
        return exitCalls;
    }

}
