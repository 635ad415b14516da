/*
 * initialValue gives FALSE, so get never returns null on a thread that set nothing.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

/**
 * Whether the current thread is inside the error handler.
 */
final class ReentrancyTracker extends ThreadLocal<Boolean> {

    @Override
    protected Boolean initialValue() {
        return Boolean.FALSE;
    }
}
