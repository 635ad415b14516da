/*
 * Stateless singleton that answers questions about the calling thread's transaction by passing
 * each call to the shared agent context. Because nothing is cached, the answers always reflect the
 * thread's state at the moment of the call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;

/** The calling thread's transaction, as the naming and web service interceptors read it. */
public final class TransactionThreadContext {

    private static final TransactionThreadContext INSTANCE = new TransactionThreadContext();

    private TransactionThreadContext() {
    }

    /**
     * Returns the same instance every time; it holds no fields of its own.
     */
    public static TransactionThreadContext get() {
        return INSTANCE;
    }

    /** The runtime state of the thread's transaction, or null when the thread runs none. */
    public TransactionContext2 getRuntimeState() {
        return AgentContext.getInstance().getTransactionContext();
    }

    public TransactionNode getCurrentNode() {
        return AgentContext.getInstance().getCurrentNode();
    }
}
