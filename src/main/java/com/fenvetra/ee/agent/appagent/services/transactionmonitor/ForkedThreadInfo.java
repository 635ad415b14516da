package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * What a thread forked inside a transaction carries to its run: the id of the transaction it continues, the
 * transaction that forked it, and whether the continuation still holds.
 */
public class ForkedThreadInfo {

    private final String transactionId;
    private final TransactionContext parentContext;
    private volatile boolean valid = true;

    public ForkedThreadInfo(String transactionId, TransactionContext parentContext) {
        this.transactionId = transactionId;
        this.parentContext = parentContext;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public TransactionContext getParentContext() {
        return parentContext;
    }

    /** The state of the continuation, which the forked thread drops when it already runs a transaction. */
    public ForkedThreadInfo getThreadState() {
        return this;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    @Override
    public String toString() {
        return transactionId + (valid ? "" : " (dropped)");
    }
}
