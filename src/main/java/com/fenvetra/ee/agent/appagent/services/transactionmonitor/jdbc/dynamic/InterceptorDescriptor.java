/*
 * A base interceptor whose only work is reporting each instrumented class name to a listener set
 * within the package. It asks for neither parameters nor an end callback, so method entry is its
 * only hook and it keeps no per-call state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;

/**
 * An interceptor bound to JDBC classes the agent does not know yet: each call it sees hands the instrumented class
 * to its listener, which has the class instrumented like the known ones.
 */
public abstract class InterceptorDescriptor extends AbstractInterceptor
{
    /** Told the name of each instrumented class a call of this interceptor ran in. */
    interface ClassListener
    {
        void classSeen(String className);
    }

    /**
     * Volatile, so a listener set on one thread is seen by instrumented calls on other threads.
     * While it is null, calls are ignored.
     */
    private volatile ClassListener listener;

    void setListener(ClassListener listener)
    {
        this.listener = listener;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
            Object[] paramValues, int interceptorId)
    {
        // Read once into a local, so the null check and the call use the same listener even if it
        // is replaced in between.
        ClassListener current = listener;
        if (current != null && className != null) {
            current.classSeen(className);
        }
        return null;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return false;
    }

    @Override
    public boolean shouldCallOnMethodEnd()
    {
        return false;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd()
    {
        return false;
    }
}
