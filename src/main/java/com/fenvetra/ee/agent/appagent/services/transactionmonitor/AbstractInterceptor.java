/*
 * Base of the exit call interceptors. On method entry it checks whether the thread's transaction
 * should record this call, builds the call's exit info through subclass hooks, and makes a fresh
 * node the context's current node before the subclass processes the call. Most hooks default to
 * accepting everything and producing nothing, so a subclass overrides only what its exit type
 * needs. The exit point name and the snapshot switch both follow getExitPointType, which defaults
 * to a custom exit.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitPointSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.util.org.apache.log4j.Level;

/**
 * Interceptor of a method that calls out of the transaction, to a custom exit point unless a subclass names another
 * type: on entry it puts a node for the call into the transaction the thread runs.
 */
public abstract class AbstractInterceptor extends com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor {

    /**
     * Marks an id that is not set; getCustomExitPointId returns it by default.
     */
    protected static final long NOT_SET = -1L;

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params,
                                       int interceptorId) {
        // With no transaction wrapper, or one without runtime state, the call is not recorded.
        TransactionContext wrapper = TransactionMonitorService4.getInstance().getTransactionContext();
        TransactionContext2 context = wrapper == null ? null : wrapper.getRuntimeState();
        // A node that is already current means an exit call is in progress on this transaction, so
        // a nested one is skipped. The null check comes first, so the later hooks always receive a
        // context.
        if (context == null || context.getCurrentNode() != null || !isSupported()
                || !acceptsExitPointType(interceptorId) || skipsExitPointType(interceptorId)
                || isExitCallSuppressed(context)) {
            return null;
        }
        // Passes itself as the ExitPointInterceptor argument only when it implements that
        // interface; otherwise it passes null.
        ExitCallInfo info = createExitCallInfo(wrapper, this instanceof ExitPointInterceptor ? (ExitPointInterceptor) this : null,
                invokedObject, className, methodName, params, interceptorId);
        // A null info skips the shouldProcess check and still gets a node.
        if (info != null && !shouldProcess(info)) {
            return null;
        }
        TransactionNode node = new TransactionNode();
        node.setExitCallInfo(info);
        // The node is made current before processExitCall so the processing sees it. This also
        // turns away further intercepted calls on this transaction until the node is cleared.
        context.setCurrentNode(node);
        // The call has not run yet, so the exception and return value are passed as null.
        processExitCall(invokedObject, className, methodName, params, null, null, context, interceptorId);
        // A null result from this method means no node was created for the call.
        return node;
    }

    protected boolean isSupported() {
        return true;
    }

    /**
     * This is called with the interceptor id; by default every id is accepted.
     */
    protected boolean acceptsExitPointType(int exitPointType) {
        return true;
    }

    protected boolean skipsExitPointType(int exitPointType) {
        return false;
    }

    /** What the call is known by to the backend it goes to; null where the node carries nothing of it. */
    protected ExitCallInfo createExitCallInfo(TransactionContext context, ExitPointInterceptor interceptor, Object target,
                                              String className, String methodName, Object[] args, int interceptorId) {
        return null;
    }

    /**
     * The default accepts every info; a subclass that returns false stops a node being created for
     * the call.
     */
    protected boolean shouldProcess(ExitCallInfo exitCallInfo) {
        return true;
    }

    /** Works on the outgoing call once its node is in the transaction, e.g. to hand the correlation on. */
    protected void processExitCall(Object target, String className, String methodName, Object[] args,
                                   Throwable thrownException, Object ret, TransactionContext2 transactionContext,
                                   int exitPointType) {
    }

    /** Resolves the backend of a finished call; null where the interceptor resolves none. */
    protected ExitCallResult createExitPoint(Object returnedObject, String className, String methodName, Object[] args,
                                             Throwable throwable, Object ret, TransactionSnapshotContext snapshotContext,
                                             ExitCallInfo exitCallInfo) {
        return null;
    }

    /**
     * By default the snapshot exit call is left as given; subclasses add what they know of the
     * call.
     */
    protected void populateSnapshotExitCall(ExitCallInfo info, Object target, String className, String methodName,
                                            Object[] args, Throwable thrownException, Object returnValue,
                                            SnapshotExitCall snapshotExitCall) {
    }

    protected abstract void recordExitCall(TransactionContext2 transactionContext, TransactionNode transactionNode,
                                           TransactionRecord transactionRecord, Object invokedObject,
                                           String invokedClass, String invokedMethod, Object[] params,
                                           Throwable exception, Object methodReturnValue, int responseTime,
                                           Level level);

    protected abstract void finishExitCall(TransactionContext2 transactionContext, Object invokedObject,
                                           String invokedClass, String invokedMethod, Object[] params,
                                           Throwable exception, Object methodReturnValue, boolean finish);

    protected abstract boolean shouldTakeSnapshot();

    protected abstract void onExitCallComplete(TransactionNode key, Object invokedObject, String invokedClass,
                                               String invokedMethod, Object[] params, Throwable exception,
                                               Object methodReturnValue, SnapshotExitCall snapshotExitCall);

    /** Whether exit calls of this type are switched off, or kept for snapshots only and the transaction takes none. */
    protected boolean isExitCallSuppressed(TransactionContext2 transactionContext) {
        ExitPointSettings settings = AgentContext.getInstance().getExitPointConfig();
        // && binds tighter than ||, so the call is suppressed if its type is disabled, or if the
        // type is snapshot-only and the transaction is not snapshotting. For example, a
        // snapshot-only type in a snapshotting transaction goes through.
        return settings.isDisabled(getExitPointType())
                || settings.isSnapshotOnly(getExitPointType()) && !transactionContext.isSnapshotting();
    }

    /** Drops the call node left in the thread's transaction record by an entry whose exit was missed. */
    protected void clearActiveCalls() {
        TransactionContext wrapper = TransactionMonitorService4.getInstance().getTransactionContext();
        TransactionRecord record = wrapper == null ? null : wrapper.getSession();
        // Without a transaction record there is nothing to clear, and the call does nothing.
        if (record != null) {
            record.setCurrentNode((TransactionNode) null);
        }
    }

    protected TransactionExitPointType getExitPointType() {
        // Subclasses override this to name their exit type; the name and the snapshot switch below
        // follow it.
        return TransactionExitPointType.CUSTOM;
    }

    protected String getExitPointName() {
        TransactionExitPointType exitPointType = getExitPointType();
        return EnumUtil.toDisplayName(exitPointType, exitPointType);
    }

    /** The id of the custom exit point the node calls, NOT_SET where it calls none. */
    protected long getCustomExitPointId(TransactionNode node) {
        return NOT_SET;
    }

    protected String getCustomExitPointName(TransactionNode node) {
        // Defaults to the exit point type's name, so a custom exit with no name of its own shows
        // its type.
        return getExitPointName();
    }

    protected boolean isSnapshotEnabled() {
        // Snapshots stay on unless the exit point configuration disables them for this type.
        return !AgentContext.getInstance().getExitPointConfig().isSnapshotDisabled(getExitPointType());
    }
}
