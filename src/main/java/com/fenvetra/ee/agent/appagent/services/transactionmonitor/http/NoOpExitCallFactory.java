package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;

/** The exit call handler of the HTTP interceptors, whose backend is named from the call's URL: it is never enabled. */
public final class NoOpExitCallFactory implements ExitCallResult {
    private static final NoOpExitCallFactory INSTANCE = new NoOpExitCallFactory();

    private NoOpExitCallFactory() {
    }

    public static ExitCallResult getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return false;
    }

    public void handleExitCall(Object obj, String className, String methodName, Object[] params, Throwable thrown,
                               Object returnValue, TransactionSnapshotContext snapshotContext, TransactionNode node) {
    }
}
