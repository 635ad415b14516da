/*
 * Ties method entry to correlation: on every intercepted entry, onMethodEnter hands the execution
 * environment and the transaction to the subclass's injectCorrelation. A subclass therefore only
 * supplies the header writing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;

/**
 * Exit point whose entry hook adds the correlation header to the outgoing call.
 */
public abstract class AbstractExitPoint extends AbstractExitCallInterceptor2 {

    protected abstract void injectCorrelation(MethodExecutionEnvironment mee, TransactionContext2 transactionContext);

    @Override
    protected void onMethodEnter(MethodExecutionEnvironment mee, TransactionContext2 transactionContext) {
        injectCorrelation(mee, transactionContext);
    }
}
