/*
 * A bare static flag with no lock; being volatile, a write to it is seen by every thread.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

/**
 * Process-wide switch of the agent's diagnostics report: while it is on, the report task logs the collected
 * diagnostics before collecting anew.
 */
public final class BootState {

    public static volatile boolean enabled;

    private BootState() {
    }
}
