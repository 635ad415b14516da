/*
 * Checks whether a snapshot decision carries the CONTINUING policy.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotDecision;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;

/**
 * Questions asked of a snapshot decision.
 */
final class SnapshotDecisions {
    private SnapshotDecisions() {
    }

    static boolean isContinuing(SnapshotDecision decision) {
        // A decision with a null policy gives false; a null decision throws NullPointerException.
        return decision.getPolicy() == SnapshotPolicy.CONTINUING;
    }
}
