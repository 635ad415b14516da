/*
 * Builds the snapshot decision for a transaction that continues an upstream snapshot, which
 * SnapshotDecisions.isContinuing then recognises.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotDecision;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;

/**
 * Decides the snapshot of a transaction that a language agent reports as continuing an upstream snapshot.
 */
final class SnapshotPolicyEvaluator {
    private SnapshotPolicyEvaluator() {
    }

    static SnapshotDecision evaluate() {
        // A new decision on each call, with policy CONTINUING, the first argument true and the
        // rest null.
        return new SnapshotDecision(true, null, SnapshotPolicy.CONTINUING, null, null);
    }
}
