/*
 * Keeps a per-thread error flag, boxed into a ThreadLocal, so each thread sees only the value it
 * set itself.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/** Whether the entry point call the current thread ran last ended with an exception. */
public class ErrorStateTracker {

    private final ThreadLocal<Boolean> errorState = new ThreadLocal<Boolean>();

    public void setErrorState(boolean error) {
        errorState.set(Boolean.valueOf(error));
    }
}
