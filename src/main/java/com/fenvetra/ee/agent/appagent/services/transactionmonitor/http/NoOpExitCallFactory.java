/*
 * Implements ExitCallResult as one shared object with no state. Its isEnabled always returns
 * false, and its handleExitCall does nothing with any argument it is given.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;

/** An exit call handler that is never enabled, for the exit interceptors whose calls no backend rule names. */
public final class NoOpExitCallFactory implements ExitCallResult {
    /**
     * Created eagerly when the class initializes. The private constructor makes this the only
     * instance, so getInstance always returns the same object.
     */
    private static final NoOpExitCallFactory INSTANCE = new NoOpExitCallFactory();

    private NoOpExitCallFactory() {
    }

    public static ExitCallResult getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return false;
    }

    /**
     * Empty body: every argument, including a thrown exception or a return value, is ignored.
     */
    public void handleExitCall(Object obj, String className, String methodName, Object[] params, Throwable thrown,
                               Object returnValue, TransactionSnapshotContext snapshotContext, TransactionNode node) {
    }
}
