/*
 * Keeps a per-thread count of intercepted calls in progress: begin raises it and passes the new
 * depth to intercept, and end lowers it. A constructor that calls an instrumented super
 * constructor therefore sees depth 1, then 2, on the same thread.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

/**
 * Base of the object monitoring's interceptors: each call of an instrumented method is handed to
 * {@link #intercept} with the depth of the intercepted calls then running on the thread (1 for the outermost), so
 * that a constructor chain or a structure calling itself is seen once.
 */
public abstract class AbstractInterceptor extends com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor {

    /**
     * A one-element array lets the count change in place, with no need to set the thread local
     * again.
     */
    private final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    /** Called when the intercepted method is the one the interceptor watches for; nothing more is done by default. */
    protected void onTargetMethodInvoked() {
    }

    protected void onTriggered() {
        onTargetMethodInvoked();
    }

    protected abstract Object intercept(Object target, String className, String methodName, Object[] args, int callStackDepth);

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int interceptorId) {
        int[] current = depth.get();
        current[0]++;
        return intercept(invokedObject, className, methodName, paramValues, current[0]);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrown, Object returnValue, int interceptorId) {
        int[] current = depth.get();
        // The count never drops below zero, so an end without a matching begin cannot make the
        // next outermost call report depth 0.
        if (current[0] > 0) {
            current[0]--;
        }
    }
}
