/*
 * Narrows the tracked entry hook to the target object and the arguments. The class name, method
 * name and interceptor id are dropped before the subclass sees the call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;

/**
 * An interceptor bound by instance in the boot-side registry that needs only the intercepted object and the
 * arguments of the call: what it returns on entry is the state handed back on exit.
 */
public abstract class AbstractFastInterceptor extends AbstractInterceptor {

    public abstract Object onMethodBegin(Object invokedObject, Object[] paramValues);

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, int interceptorId) {
        // The subclass's result becomes the tracked call's result unchanged.
        return onMethodBegin(invokedObject, paramValues);
    }
}
