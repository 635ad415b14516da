/*
 * Base for invokers that run a PrivilegedExceptionAction by reflectively calling a method the
 * subclass supplies, passing the action as its only argument.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;

public abstract class PrivilegedInvoker {
    public void invokePrivileged(PrivilegedExceptionAction action) throws Throwable {
        int state = AgentFlags.stateBb;
        // Passing null as the receiver requires the supplied method to be static. Any reflection
        // or invocation failure propagates through throws Throwable.
        getMethod().invoke(null, action);
        if (state != 0) {
            AgentFlags.stateA = !AgentFlags.stateA;
        }
    }

    public abstract Method getMethod();
}
