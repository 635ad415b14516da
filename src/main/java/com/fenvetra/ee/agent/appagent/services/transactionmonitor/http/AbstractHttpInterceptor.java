/*
 * Fixes how an outgoing HTTP call is tracked: createState asks the subclass for the target and
 * wraps it in an HttpExitCallState, every call hands its backend naming to the one shared
 * HttpBackendRegistry, and snapshots carry the target as a URL string. Entry is reported and exit
 * is not, so a subclass does its per-call work in reportEntry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionThreadState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Base of the interceptors of outgoing HTTP calls: a subclass reads the call's target from the intercepted
 * objects; the call is then tracked as an HTTP exit call named by that target.
 */
public abstract class AbstractHttpInterceptor extends AbstractExitCallInterceptor {

    /** The target of the intercepted call, or null when the call is not to be tracked. */
    protected abstract ExitCallInfo2 createExitInfo(Object invokedObject, String className, String methodName,
                                                    Object[] params);

    /** @return whether calls are tracked; a subclass may switch itself off */
    public boolean isEnabled() {
        return true;
    }

    @Override
    protected TransactionNode createState(TransactionThreadState threadState, AbstractExitCallInterceptor interceptor,
                                          Object invokedObject, String className, String methodName,
                                          Object[] parameters, int entryPointId) {
        ExitCallInfo2 info = createExitInfo(invokedObject, className, methodName, parameters);
        // A null target yields no node for this call.
        if (info == null) {
            return null;
        }
        // The only node type created here, which is why reportSnapshot and HttpBackendRegistry may
        // cast nodes to HttpExitCallState.
        return new HttpExitCallState(interceptor, info);
    }

    @Override
    protected boolean isSnapshotSupported() {
        return true;
    }

    @Override
    protected boolean shouldFinish(TransactionNode node) {
        return true;
    }

    @Override
    protected ExitCallResult createExitCallHandler(Object targetObject, String className, String method,
                                                   Object[] parameters, Throwable exception, Object returnValue,
                                                   TransactionSnapshotContext snapshotContext, TransactionNode node) {
        // One registry instance serves every HTTP call, whatever the arguments or outcome.
        return HttpBackendRegistry.getInstance();
    }

    @Override
    protected boolean shouldReportEntry(int entryPointId) {
        return true;
    }

    @Override
    protected boolean shouldReportExit(int entryPointId) {
        return false;
    }

    @Override
    protected void reportSnapshot(TransactionNode callNode, Object returnValue, String className, String methodName,
                                  Object[] parameters, Throwable exception, Object hostTransactionInfo,
                                  SnapshotExitCall snapCall) {
        snapCall.setDetailString(((HttpExitCallState) callNode).getExitInfo().toDetailString());
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }
}
