/*
 * initialValue gives FALSE, so a thread that never set it reads false, never null.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

/**
 * Whether the current thread's errors reached the break limit of the interceptor they come from.
 */
final class SuppressionTracker extends ThreadLocal<Boolean> {

    @Override
    protected Boolean initialValue() {
        return Boolean.FALSE;
    }
}
