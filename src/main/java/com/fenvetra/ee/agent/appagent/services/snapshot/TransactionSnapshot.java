/*
 * Fills a snapshot context from a language agent's report, mostly through setters that forward to
 * the base context, plus a few values kept only here. The base context is built with its three
 * trailing arguments null, and the request's exit calls are added at construction. The details
 * list is handed out mutable, so entries added by callers are held directly.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CallGraphElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A snapshot of one transaction as the proxy fills it from a language agent's report: its call graph, time spent,
 * exit calls, call graph elements and named properties; handed to the snapshot service once complete.
 */
public class TransactionSnapshot extends SnapshotContext {

    private final Details details = new Details();
    private boolean extended;
    private int duration;

    public TransactionSnapshot(TransactionContext2 transactionContext, String policyName, String mode,
                               SnapshotService5 snapshotService, SnapshotRequest request) {
        super(transactionContext, policyName, mode, snapshotService, null, null, null);
        // A snapshot made without a request starts with no exit calls.
        if (request != null) {
            addExitCalls(request.getExitCalls());
        }
    }

    public void setTimeSpent(int timeSpent) {
        // The value goes to the base context's elapsed time; this class keeps no field for it.
        addElapsedTime(timeSpent);
    }

    public void setExtended(boolean extended) {
        this.extended = extended;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void putProperty(String name, String value) {
        addData(name, value);
    }

    public Details getDetails() {
        return details;
    }

    public static class Details {

        private final List<CallGraphElement> entries = new ArrayList<CallGraphElement>();

        public List<CallGraphElement> getEntries() {
            return entries;
        }
    }
}
