/*
 * Periodic worker of one sampling run. Every 30 seconds it empties the run's buffer and builds
 * samples batch by batch. Each non-empty list goes to the run's monitor, and every hand-off is
 * counted in MemoryStatus.flushHandle.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionSample;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.NamedExitCallCollector;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.SampleBuffer;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.SampleWorker;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;

/**
 * Turns the closed batches of a run's sample buffer into samples of the collections still alive, and hands them to
 * the run; with tracking off, objects that are neither collections nor maps are left out.
 */
public class CollectionFactory extends SampleWorker {

    private static final long PERIOD_SECONDS = 30L;

    private final MemoryMonitor monitor;
    private final SampleBuffer cache;
    private volatile boolean trackingEnabled;

    public CollectionFactory(Logger logger, MemoryMonitor monitor, SampleBuffer cache) {
        super(logger);
        this.monitor = monitor;
        this.cache = cache;
    }

    public void start(boolean trackingEnabled) {
        // Set before scheduling, so the first run of work already sees it; only a new call to
        // start changes it.
        this.trackingEnabled = trackingEnabled;
        schedule(PERIOD_SECONDS);
    }

    protected void work() {
        for (NamedExitCallCollector batch : cache.drain()) {
            ArrayList<CollectionSample> samples = new ArrayList<CollectionSample>();
            for (Object collection : batch.getSamples()) {
                // The size is read here, when the buffer is drained, not when the collection was
                // captured.
                CollectionSample sample = new CollectionSample(collection);
                // For example, a batch holding an ArrayList of 3 elements and a plain object gives
                // one sample with tracking off, since the object's size is -1. With tracking on it
                // gives two samples.
                if (trackingEnabled || sample.getSize() >= 0) {
                    samples.add(sample);
                }
            }
            // Batches that leave no samples are neither handed on nor counted.
            if (!samples.isEmpty()) {
                monitor.addBatch(samples);
                MemoryStatus.flushHandle++;
            }
        }
    }
}
