/*
 * Contract for a handler of one intercepted call: isEnabled, and handleExitCall with the
 * invocation data, snapshot context and node.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;

public interface ExitCallResult {
    boolean isEnabled();

    void handleExitCall(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, TransactionSnapshotContext snapshotContext, TransactionNode node);
}
