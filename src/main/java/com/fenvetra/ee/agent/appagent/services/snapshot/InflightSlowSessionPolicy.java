/*
 * Snapshot policy for in-flight slow sessions that ignores business transaction configuration and
 * follows the transaction context: a snapshot is taken only when the context already carries a
 * snapshot request, and it reuses the context's reason.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;

public class InflightSlowSessionPolicy
    implements SnapshotConfig
{

    public InflightSlowSessionPolicy()
    {
    }

    public SnapshotPolicy getSnapshotPolicy()
    {
        return SnapshotPolicy.INFLIGHT_SLOW_SESSION;
    }

    public void applyBtConfigurations(BTConfigurations btconfigurations)
    {
    }

    public SnapshotDecision resolveSnapshot(TransactionContext2 transactionContext, long transactionId)
    {
        // No other state is consulted, so the decision depends entirely on whatever set the
        // request flag on the context.
        if (transactionContext.isSnapshotRequested())
        {
            return new SnapshotDecision(true, transactionContext.getSnapshotReason());
        } else
        {
            return SnapshotDecision.NO_SNAPSHOT;
        }
    }
}
