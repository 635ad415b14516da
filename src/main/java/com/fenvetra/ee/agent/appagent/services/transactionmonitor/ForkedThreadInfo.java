/*
 * Carries a forking transaction's context and its exit call to the forked thread, with a flag
 * saying whether the continuation still applies.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * What a thread forked inside a transaction carries to its run: the id of the transaction it continues (the
 * correlation of the exit call made for it), the transaction that forked it, that exit call, and whether the
 * continuation still holds.
 */
public class ForkedThreadInfo {

    private final TransactionContext parentContext;
    private final ExitCallInfo3 exitCall;
    /**
     * Volatile so that a change made on one thread is seen by other threads that read it; it
     * starts true.
     */
    private volatile boolean valid = true;

    public ForkedThreadInfo(TransactionContext parentContext, ExitCallInfo3 exitCall) {
        this.parentContext = parentContext;
        this.exitCall = exitCall;
    }

    /** The exit call the forking transaction made for the thread. */
    public ExitCallInfo3 getExitCall() {
        return exitCall;
    }

    public String getTransactionId() {
        // The id is the exit call's name, so both are the same string.
        return exitCall.getName();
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
        // Appends (dropped) once setValid(false) has run, for example tx7 (dropped).
        return getTransactionId() + (valid ? "" : " (dropped)");
    }
}
