/*
 * Gives interceptors that act on method entry only a shared entry step. While monitoring is on, it
 * returns an identifier for the intercepted call; otherwise it returns null, and it never asks for
 * an end callback. Subclasses change the identifier or the enabled check by overriding the two
 * hooks.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;

/**
 * Interceptor of a method that hands a callback over: on entry, while enabled, it returns the object by which the
 * callback is known later, the callback itself unless a subclass names another.
 */
public class AbstractInterceptorBase extends AbstractInterceptor {

    public Object getCallbackIdentifier(Object rawOutCallback, Object[] methodCallParams) {
        return rawOutCallback;
    }

    protected boolean isInterceptorEnabled() {
        return TransactionMonitorService4.monitoringEnabled;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int interceptorId) {
        // The invoked object is passed as the raw callback, so by default the identifier is the
        // call's receiver itself.
        return isInterceptorEnabled() ? getCallbackIdentifier(invokedObject, paramValues) : null;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    @Override
    public String getName() {
        return getClass().getName();
    }
}
