/*
 * Holds a target that can be replaced. The field is volatile, so a target set on one thread is
 * seen by later getTarget calls on other threads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/** An invoked object an interceptor handed on in place of the real one, which it keeps. */
public class InvocationTargetWrapper {

    private volatile Object target;

    public InvocationTargetWrapper(Object target) {
        this.target = target;
    }

    public Object getTarget() {
        return target;
    }

    public void setTarget(Object target) {
        this.target = target;
    }
}
