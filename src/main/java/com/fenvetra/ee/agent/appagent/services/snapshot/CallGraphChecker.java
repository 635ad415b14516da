/*
 * A single stateless check over a call graph and its root key.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;

/**
 * Tells whether the call graph a snapshot got is whole: a graph built from its root that lost no samples.
 */
public class CallGraphChecker {

    public boolean check(CallGraph graph, RootNodeKey root) {
        // A snapshot without a graph counts as whole; with a graph, a missing root key, a rootless
        // graph or truncated data each make it incomplete.
        if (graph == null) {
            return true;
        }
        return root != null && graph.getRoot() != null && !graph.isDataTruncated();
    }
}
