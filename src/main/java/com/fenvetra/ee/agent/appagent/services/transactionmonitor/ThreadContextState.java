/*
 * Keeps one transaction reference, fixed at construction and never changed, so that it can be read
 * back later through the getter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** The transaction a thread ran when its state was taken, so that it can be put back afterwards. */
public class ThreadContextState {

    private final TransactionContext transaction;

    public ThreadContextState(TransactionContext transaction) {
        this.transaction = transaction;
    }

    public TransactionContext getTransaction() {
        return transaction;
    }
}
