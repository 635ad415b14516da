/*
 * Merges exit calls under the instance lock into a two-level map, keyed first by the call type's
 * text and then by exit point name, and reads the merged calls back as a list. The limit flag and
 * the dropped count are kept alongside for the owner to report.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The exit calls of a snapshot that are not kept one by one: merged by type and name, their counts, errors and times
 * added up. Also counts the calls dropped once the snapshot's exit call limit was reached.
 */
public class ExitCallAggregator {

    private final Map<String, Map<String, SnapshotExitCall>> aggregates = new HashMap<String, Map<String, SnapshotExitCall>>();
    private boolean limitReached;
    private int droppedCalls;

    public synchronized void setLimitReached(boolean limitReached) {
        this.limitReached = limitReached;
    }

    public synchronized void recordDroppedCall() {
        droppedCalls++;
    }

    public void aggregate(SnapshotExitCall call) {
        // A call with a count of zero or less still counts as one.
        aggregateCount(call, Math.max(1, call.getCount()));
    }

    public synchronized void aggregateCount(SnapshotExitCall call, int count) {
        // String.valueOf turns a null type into the text null, so untyped calls share one group.
        String type = String.valueOf(call.getType());
        Map<String, SnapshotExitCall> byName = aggregates.get(type);
        if (byName == null) {
            byName = new HashMap<String, SnapshotExitCall>();
            aggregates.put(type, byName);
        }
        SnapshotExitCall existing = byName.get(call.getExitPointName());
        if (existing == null) {
            // The first call for a key is stored itself with its count overwritten, so later
            // merges change that caller's object. Example: a first call with count 2, then one
            // with count 3 and 1 error, gives count 5 and the first call's error count plus 1.
            call.setCount(count);
            byName.put(call.getExitPointName(), call);
            return;
        }
        existing.setCount(existing.getCount() + count);
        existing.setErrorCount(existing.getErrorCount() + call.getErrorCount());
        existing.addTimeTaken(call);
    }

    public void aggregateAll(Map<String, Map<String, SnapshotExitCall>> calls) {
        for (Map<String, SnapshotExitCall> byName : calls.values()) {
            for (SnapshotExitCall call : byName.values()) {
                aggregate(call);
            }
        }
    }

    /**
     * A new list on each call, but its elements are the live merged objects.
     */
    public synchronized List<SnapshotExitCall> getAggregatedCalls() {
        List<SnapshotExitCall> calls = new ArrayList<SnapshotExitCall>();
        for (Map<String, SnapshotExitCall> byName : aggregates.values()) {
            calls.addAll(byName.values());
        }
        return calls;
    }

    public synchronized boolean isLimitReached() {
        return limitReached;
    }
}
