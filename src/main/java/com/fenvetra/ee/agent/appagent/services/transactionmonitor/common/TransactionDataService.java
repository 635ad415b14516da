/*
 * An AbstractService whose active state is computed rather than stored. It asks the agent context
 * on every call, so it follows the transaction monitor's disabled switch with no state of its own
 * to update.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.AbstractService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;

/**
 * The service each thread's transaction context carries: a transaction that ends on the thread has its data
 * collected while the service is enabled, and hands it its end user monitoring state.
 */
public class TransactionDataService extends AbstractService {

    private final AgentContext agentContext;

    public TransactionDataService(AgentContext agentContext) {
        this.agentContext = agentContext;
    }

    /** Active while the transaction monitor is. */
    public boolean isActive() {
        // Read on each call; a null agent context given to the constructor makes this throw.
        return !agentContext.isDisabled();
    }

    /** The state is read at each transaction's end: nothing is kept that a change would have to redo. */
    public void onEnabledChanged() {
    }
}
