/*
 * Checks every 30 seconds. When the buffer is idle, it completes its own schedule and then asks
 * the run to shut down.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryMonitor;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Shuts a collection sampling run down once its sample buffer is closed and empty.
 */
public class CollectionChecker extends SampleWorker {

    private static final long CHECK_SECONDS = 30L;

    private final SampleBuffer cache;
    private final MemoryMonitor monitor;

    public CollectionChecker(SampleBuffer cache, Logger logger, MemoryMonitor monitor) {
        super(logger);
        this.cache = cache;
        this.monitor = monitor;
    }

    public void start() {
        schedule(CHECK_SECONDS);
    }

    protected void work() {
        // Until the buffer is idle, each check does nothing.
        if (cache.isIdle()) {
            complete(null);
            monitor.shutdown();
        }
    }
}
