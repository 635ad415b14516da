/*
 * Runs a privileged action through AccessController and unwraps PrivilegedActionException, so
 * callers catch the action's own checked exception rather than the wrapper; unchecked exceptions
 * already propagate unwrapped.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Runs an MBean action with the agent's own rights and hands back what it returned, or throws what it threw.
 */
public class PrivilegedRunner {

    public Object run(PrivilegedExceptionAction<?> action) throws Throwable {
        try {
            return AccessController.doPrivileged(action);
        } catch (PrivilegedActionException e) {
            throw e.getException();
        }
    }
}
