/*
 * Interceptor that captures the thread's current transaction context at method entry and reports
 * the call's outcome to that context at method exit.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;

/**
 * Registers each call of an intercepted method made inside a transaction as an exit call of that transaction,
 * so that a failed call marks the transaction as in error.
 */
public class ExitCallRegistry extends AbstractInterceptor {

    /**
     * The begin and end hooks here use neither arguments nor return values, so neither is asked
     * for.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return false;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int id) {
        // The value returned here arrives as state in onMethodEndTracked, so the context seen at
        // entry is the one told at exit, even if the current one has changed.
        return AgentContext.getInstance().getCurrentContext();
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] params, Throwable thrown, Object returnValue, int id) {
        if (state != null) {
            TransactionContext context = (TransactionContext) state;
            context.onExitCallEnd(thrown != null, context);
        }
    }

    @Override
    public String getDescription() {
        return getClass().getName();
    }
}
