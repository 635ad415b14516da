package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Interceptor called from instrumented methods. The tracked calls hand the interceptor the
 * state it returned on entry back on exit; the default ones wrap the call in a
 * {@link MethodExecutionEnvironment} and call {@link #onMethodBegin} and {@link #onMethodEnd}.
 */
public abstract class AMethodInterceptor {

    public String getName() {
        return getClass().getSimpleName();
    }

    public String getDescription() {
        return getName();
    }

    public void onMethodBegin(MethodExecutionEnvironment env) {
    }

    public void onMethodEnd(MethodExecutionEnvironment env) {
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, int interceptorId) {
        MethodExecutionEnvironment env = new MethodExecutionEnvironment(invokedObject, className, methodName, paramValues);
        onMethodBegin(env);
        return env;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrown, Object returnValue, int interceptorId) {
        MethodExecutionEnvironment env = state instanceof MethodExecutionEnvironment
                ? (MethodExecutionEnvironment) state
                : new MethodExecutionEnvironment(invokedObject, className, methodName, paramValues);
        env.setThrownException(thrown);
        env.setReturnValue(returnValue);
        onMethodEnd(env);
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }
}
