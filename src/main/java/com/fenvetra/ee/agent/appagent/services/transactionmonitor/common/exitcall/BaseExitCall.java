/*
 * Base for exit-call types that only label an exit point. Each subclass supplies getExitPointType.
 * This class turns off entry-point handling and tracking, keeps the interceptor enabled for every
 * transaction, and makes onExitCallEnd do nothing. The two hooks that would start or resolve a
 * real call throw UnsupportedOperationException, so a subclass driven through the interceptor's
 * begin path must override both first.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public abstract class BaseExitCall extends AbstractExitCallInterceptor2 {

    @Override
    protected boolean isEntryPointEnabled() {
        return false;
    }

    @Override
    protected boolean isExitCallTracked() {
        return false;
    }

    @Override
    protected boolean isEnabledForTransaction() {
        return true;
    }

    @Override
    protected void onMethodEnter(MethodExecutionEnvironment env, TransactionContext2 txContext) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected abstract TransactionExitPointType getExitPointType();

    /**
     * Nothing is written into the snapshot exit call here, unlike CustomExitCallTracker, which
     * copies its detail string.
     */
    @Override
    protected void onExitCallEnd(MethodExecutionEnvironment env, SnapshotExitCall exitCall) {

    }

    @Override
    protected ExitCall resolveExitCall(MethodExecutionEnvironment env, TransactionSnapshotContext context) {
        throw new UnsupportedOperationException();
    }
}
