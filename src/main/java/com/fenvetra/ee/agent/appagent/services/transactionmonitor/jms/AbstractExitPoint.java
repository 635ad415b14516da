/*
 * Adapts AbstractExitCallInterceptor2 to queue send calls. It fixes exit-call tracking on and the
 * entry point off, and routes the base hooks to the abstract methods. createExitCallData builds a
 * JmsCallContext from the invoked sender. resolveExitCall later turns that node into a
 * JmsQueueExitCall, so the transaction node must be a JmsCallContext for anything to be reported.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;

/**
 * Base of the exit points of the objects that send to a queue: the exit call is a JMS queue call named by the queue
 * backend rules, its destination the queue the invoked object sends to.
 */
public abstract class AbstractExitPoint extends AbstractExitCallInterceptor2 {

    /** The entry hook of the exit call; the queue exit points have none, as their entry point is never enabled. */
    protected abstract void unsupportedCall(MethodExecutionEnvironment env, TransactionContext2 context);

    /** Fills in the snapshot's record of the exit call when it ends. */
    protected abstract void populateSnapshot(MethodExecutionEnvironment env, SnapshotExitCall exitCall);

    /** Whether the send completes after the call returns; the base tracks the call as it runs either way. */
    protected abstract boolean isAsync();

    /** Whether the details of the exit call are captured. */
    protected abstract boolean isSnapshotEnabled();

    /** Whether the exit call is reported to the transaction. */
    protected abstract boolean isEnabledByDefault();

    /**
     * Fixed for every queue exit point; subclasses choose only whether the call is enabled and
     * whether snapshots are taken.
     */
    @Override
    protected boolean isExitCallTracked() {
        return true;
    }

    @Override
    protected boolean isEntryPointEnabled() {
        return false;
    }

    @Override
    protected boolean isEnabledForTransaction() {
        return isEnabledByDefault();
    }

    @Override
    protected boolean isDetailedCaptureEnabled() {
        return isSnapshotEnabled();
    }

    @Override
    protected void onMethodEnter(MethodExecutionEnvironment env, TransactionContext2 context) {
        unsupportedCall(env, context);
    }

    @Override
    protected void onExitCallEnd(MethodExecutionEnvironment env, SnapshotExitCall exitCall) {
        populateSnapshot(env, exitCall);
    }

    @Override
    protected TransactionNode createExitCallData(MethodExecutionEnvironment env) {
        // The context is created even when there is no sender; its provider, type and name then
        // stay null.
        JmsCallContext context = new JmsCallContext(this);
        Object sender = env.getInvokedObject();
        if (sender != null) {
            // The provider comes from the sender's class name and the destination name from the
            // sender object itself; the type is always QUEUE.
            context.setProvider(JmsDestinationNames.resolveName(sender.getClass().getName()));
            context.setDestinationType(MessageDestinationType.QUEUE);
            context.setDestinationName(AgentPropertyResolver.resolveProperty(sender));
        }
        return context;
    }

    @Override
    protected ExitCall resolveExitCall(MethodExecutionEnvironment env, TransactionSnapshotContext snapshotContext) {
        TransactionNode node = snapshotContext.getTransaction();
        // A null result means no exit call is made. That happens when the snapshot's node is of
        // another kind or there is no sender to describe.
        if (!(node instanceof JmsCallContext) || env.getInvokedObject() == null) {
            return null;
        }
        return new JmsQueueExitCall(env, (JmsCallContext) node);
    }
}
