package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** The transaction state of the calling thread, as the exit call interceptors read it. */
public class TransactionThreadState {

    private final AgentContext agentContext;

    public TransactionThreadState(AgentContext agentContext) {
        this.agentContext = agentContext;
    }

    public TransactionContext getTransactionContext() {
        return agentContext.getCurrentTransaction();
    }

    public TransactionRecord getTransactionRecord() {
        return agentContext.getTransactionRecord();
    }
}
