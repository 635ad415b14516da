/*
 * Interceptor whose tracking follows one static switch shared by all its instances: while the
 * switch is off, a method begin returns no state and no end callback is asked for.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;

/** The interceptor of the methods the transaction monitor config binds; it is switched off with that config. */
public class CacheListener extends AbstractInterceptor {

    /**
     * Volatile, so a change made through setEnabled is seen at once by the application threads
     * running the interceptor.
     */
    private static volatile boolean enabled = true;

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int interceptorId) {
        return enabled ? super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, interceptorId) : null;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return enabled;
    }
}
