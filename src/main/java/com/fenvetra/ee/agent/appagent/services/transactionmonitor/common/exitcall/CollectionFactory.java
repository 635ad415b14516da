/*
 * Makes every intercepted method a tracked custom exit call, never an entry point, in every
 * transaction. On entry it narrows the transaction context to a TransactionContext, or null for
 * any other kind, and hands it to resolveDetails, an empty hook for subclasses. Each call gets a
 * fresh CustomExitCallDetector from resolveExitCall, typed CUSTOM by getExitPointType, and the end
 * of the call does nothing further.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Interceptor of the methods the exit call rules name ({@link ExitCallInterceptorBinder}): each call is a custom exit
 * call of the transaction, its backend named after the rule that matched the method.
 */
public class CollectionFactory extends AbstractExitCallInterceptor2 {

    @Override
    protected boolean isEntryPointEnabled() {
        return false;
    }

    @Override
    protected boolean isExitCallTracked() {
        return true;
    }

    @Override
    protected boolean isEnabledForTransaction() {
        return true;
    }

    @Override
    protected void onMethodEnter(MethodExecutionEnvironment env, TransactionContext2 txContext) {
        // The instanceof test keeps other TransactionContext2 implementations from causing a
        // ClassCastException; they reach resolveDetails as null, as a null context does.
        resolveDetails(env, txContext instanceof TransactionContext ? (TransactionContext) txContext : null);
    }

    /** Hands the call what it carries of the calling transaction, on entry; a synchronous call carries nothing. */
    protected void resolveDetails(MethodExecutionEnvironment env, TransactionContext transactionContext) {
    }

    @Override
    protected void onExitCallEnd(MethodExecutionEnvironment env, SnapshotExitCall exitCall) {
    }

    @Override
    protected ExitCall resolveExitCall(MethodExecutionEnvironment env, TransactionSnapshotContext context) {
        // A new detector for each call, built around this call's execution environment; nothing is
        // cached between calls.
        return new CustomExitCallDetector(env);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    public String getName() {
        // getClass() gives the runtime class, so a subclass reports its own name here and in
        // getDescription.
        return getClass().getName();
    }

    public String getDescription() {
        return getClass().getName();
    }
}
