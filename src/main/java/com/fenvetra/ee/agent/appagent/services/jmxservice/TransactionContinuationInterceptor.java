package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.util.javaspecific.Runnable;

/**
 * The memory monitor's sampling task: each run checks whether the memory figures have moved.
 */
class TransactionContinuationInterceptor implements Runnable {

    private final MemoryMonitor monitor;

    TransactionContinuationInterceptor(MemoryMonitor monitor) {
        this.monitor = monitor;
    }

    public void run() {
        monitor.checkMemoryUsage();
    }
}
