/*
 * Read access to the current thread's transaction context, record and thread state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** The transaction monitor as the exit call interceptors and detectors take it: the current thread's context. */
public interface AgentConfig2 {

    TransactionContext getTransactionContext();

    TransactionRecord getTransactionRecord();

    TransactionThreadState getThreadState();
}
