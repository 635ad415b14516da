/*
 * A snapshot policy whose decision comes only from the request's correlation state, never from
 * business transaction configuration.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;

/**
 * Captures a request whose calling tier, in another application, asked in the correlation header for the snapshot
 * to go on.
 */
public class CorrelationInterceptor implements SnapshotConfig {

    public SnapshotPolicy getSnapshotPolicy() {
        return SnapshotPolicy.CROSS_APP_POLICY;
    }

    public void applyBtConfigurations(BTConfigurations configurations) {
        // the calling tier decides, not the business transaction's configuration
    }

    public SnapshotDecision resolveSnapshot(TransactionContext2 context, long btId) {
        // Both flags are required; the decision carries the correlation header where
        // ChannelSnapshotPolicy puts its policy name, so the header travels with the snapshot.
        if (context.isCorrelated() && context.isDebugStarted()) {
            return new SnapshotDecision(true, context.getCorrelationHeader());
        }
        return SnapshotDecision.NO_SNAPSHOT;
    }
}
