/*
 * Holds one process-wide switch that FastInterceptorClassRegistryBoot checks on every method entry
 * and exit before it calls an interceptor.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Boot-side switch: while the agent is disabled, instrumented methods call no interceptor.
 */
public class BaseMethodInterceptorDelegatorBoot {

    /**
     * Volatile, so a change made on one thread is seen by instrumented methods on every other
     * thread without locking.
     */
    private static volatile boolean agentDisabled;

    public static void setAgentDisabled(boolean disabled) {
        agentDisabled = disabled;
    }

    public static boolean isAgentDisabled() {
        return agentDisabled;
    }
}
