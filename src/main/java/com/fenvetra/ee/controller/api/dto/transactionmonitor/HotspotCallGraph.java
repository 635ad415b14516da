/*
 * Compact hotspot view of a call graph: index, start-time and end-time int arrays with an element
 * count, the related exit calls, and a map from transformation id to ResolvedCall filled in by
 * addTransformationIdInfo.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import java.util.HashMap;
import java.util.Map;

public class HotspotCallGraph {
    private int[] startTimes;
    private int[] endTimes;
    private Map<Integer, ResolvedCall> transformationIdDetails;
    private int[] indexes;
    /**
     * Taken as given from the constructor; nothing here checks it against the array lengths.
     */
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

    public Map<Integer, ResolvedCall> getTransformationIdDetails() {
        return transformationIdDetails;
    }

    public int getCount() {
        return count;
    }

    public SnapshotExitCall[] getExitCalls() {
        return exitCalls;
    }

    public void addTransformationIdInfo(int transformationId, String className, String methodName, ResolvedCall call) {
        // The map is created on first use, so getTransformationIdDetails returns null until then.
        // A repeated id replaces the earlier call.
        if (transformationIdDetails == null) {
            transformationIdDetails = new HashMap<Integer, ResolvedCall>();
        }
        transformationIdDetails.put(transformationId, call);
    }

}
