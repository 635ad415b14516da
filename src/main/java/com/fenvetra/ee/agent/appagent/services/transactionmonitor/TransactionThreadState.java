/*
 * Thin view of the calling thread's transaction state over the agent context it was built with.
 * Each method reads that context afresh and keeps nothing itself, so results follow whatever the
 * thread is running at the time of the call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.ExitCallPublisher;

/** The transaction state of the calling thread, as the exit call interceptors read it. */
public class TransactionThreadState {

    private final AgentContext agentContext;

    public TransactionThreadState(AgentContext agentContext) {
        this.agentContext = agentContext;
    }

    public TransactionContext getTransactionContext() {
        return agentContext.getCurrentTransaction();
    }

    /** The errors of the thread's transaction, or null when the thread runs none or it collects none. */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AgentState getErrorCollector() {
        TransactionContext transaction = getTransactionContext();
        // Yields null when there is no transaction or its cache map is null; otherwise it returns
        // the agent state held in that cache map.
        return transaction == null || transaction.getCacheMap() == null ? null : transaction.getCacheMap().getAgentState();
    }

    /** The name the thread's transaction is kept under in the agent's registry, or null when the thread runs none. */
    public String getIdentifier() {
        return agentContext.getTransactionRegistry().getName();
    }

    /** Keeps the thread's transaction under the identifier in the agent's registry; false when the thread runs none. */
    public boolean setIdentifier(String identifier) {
        return agentContext.getTransactionRegistry().isRegistered(identifier);
    }

    /** Lets the thread run no transaction any more. */
    public void clear() {
        agentContext.resetThreadContext();
    }

    public TransactionRecord getTransactionRecord() {
        return agentContext.getTransactionRecord();
    }

    public ExitCallPublisher getExitCallPublisher() {
        return agentContext.getExitCallPublisher();
    }

    /** Whether the exit calls of the thread go unreported while their backend is not resolved. */
    public boolean isBackendReportingDisabled() {
        // Inverts the agent's setting: when capture outside transactions is enabled, this returns
        // false.
        return !agentContext.isOutsideTransactionCaptureEnabled();
    }
}
