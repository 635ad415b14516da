package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CallGraphElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A snapshot of one transaction as the proxy fills it from a language agent's report: its policy, call graph,
 * time spent, exit calls, call graph elements and named properties.
 */
public class TransactionSnapshot {

    private final String policyName;
    private final String mode;
    private final SnapshotService5 snapshotService;
    private final List<SnapshotExitCall> exitCalls = new ArrayList<SnapshotExitCall>();
    private final Details details = new Details();
    private final Map<String, String> properties = new LinkedHashMap<String, String>();
    private CallGraph callGraph;
    private int timeSpent;
    private boolean extended;
    private int duration;

    public TransactionSnapshot(String policyName, String mode, SnapshotService5 snapshotService, SnapshotRequest request) {
        this.policyName = policyName;
        this.mode = mode;
        this.snapshotService = snapshotService;
        if (request != null) {
            exitCalls.addAll(request.getExitCalls());
        }
    }

    public void setCallGraph(CallGraph callGraph) {
        this.callGraph = callGraph;
    }

    public void setTimeSpent(int timeSpent) {
        this.timeSpent = timeSpent;
    }

    public void setExtended(boolean extended) {
        this.extended = extended;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void putProperty(String name, String value) {
        properties.put(name, value);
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
