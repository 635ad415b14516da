/*
 * Times a web socket send as a WEBSOCKET exit call. createState makes no node when the switch
 * listener reports the feature disabled, or when AgentDisabledHandler finds no path on the invoked
 * object; such sends go untracked. Every tracked node is finished, reported on entry but not on
 * exit, and handed the shared WebSocketExitCall handler. In a snapshot, the node's key becomes the
 * exit call's detail string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionThreadState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Interceptor of a message sent over a web socket: the send is a web socket exit call of the transaction, its backend
 * the path the socket was opened on ({@link WebSocketOnOpenInterceptor} tags the socket's objects with it), named by
 * {@link WebSocketExitCall}.
 */
public class ExitCallInterceptor extends AbstractExitCallInterceptor {

    /**
     * Assigned once, when the class initializes, and shared by all instances.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.getNextId();

    @Override
    protected TransactionNode createState(TransactionThreadState threadState, AbstractExitCallInterceptor interceptor,
                                          Object invokedObject, String className, String methodName,
                                          Object[] parameters, int entryPointId) {
        // Checked before the path lookup, so while the switch is off the object is never read for
        // a path.
        if (!SwitchConfigListener.isEnabled()) {
            return null;
        }
        String path = AgentDisabledHandler.getPath(invokedObject);
        // A null node means this send is not tracked as an exit call.
        return path == null ? null : new WebSocketNode(path);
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
        return WebSocketExitCall.getInstance();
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
    protected void reportEntry(Object invokedObject, String className, String methodName, Object[] parameters,
                               Throwable exception, Object returnValue, TransactionContext businessTransaction,
                               int entryPointId) {
    }

    @Override
    protected void reportSnapshot(TransactionNode callNode, Object returnValue, String className, String methodName,
                                  Object[] parameters, Throwable exception, Object hostTransactionInfo,
                                  SnapshotExitCall snapCall) {
        // The cast relies on createState in this class making only WebSocketNode nodes.
        snapCall.setDetailString(((WebSocketNode) callNode).getKey());
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.WEBSOCKET;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        // Name and description both give the fully qualified runtime class name, so a subclass
        // reports its own.
        return getClass().getName();
    }

    @Override
    public String getDescription() {
        return getClass().getName();
    }
}
