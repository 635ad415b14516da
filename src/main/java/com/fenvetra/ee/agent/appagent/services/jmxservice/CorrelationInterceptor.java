/*
 * A Runnable that calls disableAgent on the memory monitor it was built with each time it runs.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.util.javaspecific.Runnable;

/**
 * Disables the agent once the heap has stayed full for the memory monitor's grace period.
 */
class CorrelationInterceptor implements Runnable {

    private final MemoryMonitor monitor;

    CorrelationInterceptor(MemoryMonitor monitor) {
        this.monitor = monitor;
    }

    public void run() {
        monitor.disableAgent();
    }
}
