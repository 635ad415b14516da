/*
 * An entry-only interceptor that keeps no state and asks not to be called at method end. On method
 * begin it gets the current transaction context from the TransactionMonitorService4 singleton.
 * When both the context and its runtime state exist, it passes the runtime state and the session
 * to HttpPropagator.propagate.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpPropagator;

/**
 * Interceptor of the request handling methods {@link TransactionMonitorService7} binds: on entry it hands the request
 * of the record the thread's transaction started on to the transaction as its entry point.
 */
public class SnapshotPropagator extends AbstractInterceptor {

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params,
                                       int interceptorId) {
        TransactionContext context = TransactionMonitorService4.getInstance().getTransactionContext();
        // Does nothing outside a transaction, or before the transaction's runtime state has been
        // set.
        if (context != null && context.getRuntimeState() != null) {
            HttpPropagator.propagate(context.getRuntimeState(), context.getSession());
        }
        return null;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return false;
    }
}
