/*
 * Supplies a fixed business transaction type and entry point type to the shared discovery base
 * class, taken as given at construction. It offers no matcher and rejects every transaction
 * context, so it only carries these two definitions. Each construction also bumps the shared
 * AgentFlags.instanceCount when AgentFlags.countingEnabled is set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public final class EntryPointTransactionDefinition extends AbstractTransactionDiscovery {
    private final BusinessTransactionType transactionType;
    private final TransactionEntryPointType entryPoint;

    public EntryPointTransactionDefinition(AgentContext agentContext, BusinessTransactionType transactionType, TransactionEntryPointType entryPoint) {
        super(agentContext);
        // The shared count is read once here and written back only when counting is on, so a count
        // of 4 becomes 5, and with counting off the static stays untouched.
        int count = AgentFlags.instanceCount;

        this.transactionType = transactionType;
        this.entryPoint = entryPoint;
        if (AgentFlags.countingEnabled) {
            count++;
            AgentFlags.instanceCount = count;
        }
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType() {
        return this.transactionType;
    }

    @Override
    protected TransactionEntryPointType getEntryPointType() {
        return this.entryPoint;
    }

    @Override
    protected EntryPointHandler getMatchPointMatcher() {

        // No matcher is supplied, so the base class receives null here.
        return null;
    }

    @Override
    protected boolean matchesEntryPoint(TransactionContext3 txContext) {

        // Every context is rejected, whatever it contains.
        return false;
    }
}
