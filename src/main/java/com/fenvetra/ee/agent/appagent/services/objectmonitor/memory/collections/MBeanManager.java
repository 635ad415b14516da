/*
 * Once a minute, gathers the collection samples held in the memory monitor's batches, ranks them
 * by size, and registers the largest as COLLECTIONS snapshots with the object monitor's memory
 * config applier. start sets the per-run cap and schedules the work, which runs through
 * SampleWorker's run until complete is called.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryCacheEntry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryConfigApplier;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryMonitor;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.util.reflect.ClassNameUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Takes the largest collections of the sample batches of a run under monitoring: at each run, at most the given
 * number of those holding at least the run's threshold of elements.
 */
public class MBeanManager extends SampleWorker {

    private static final long PERIOD_SECONDS = 60L;

    private final MemoryMonitor monitor;
    private int maxCollections;

    public MBeanManager(Logger logger, MemoryMonitor monitor) {
        super(logger);
        this.monitor = monitor;
    }

    public void start(int maxCollections) {
        this.maxCollections = maxCollections;
        schedule(PERIOD_SECONDS);
    }

    protected void work() {
        ArrayList<ArrayList<CollectionSample>> batches = new ArrayList<ArrayList<CollectionSample>>();
        monitor.drainBatches(batches);
        ArrayList<CollectionSample> samples = new ArrayList<CollectionSample>();
        for (ArrayList<CollectionSample> batch : batches) {
            samples.addAll(batch);
        }
        // Largest first, so the loop below can stop at the first sample under the threshold, since
        // every later one is no larger.
        Collections.sort(samples, new Comparator<CollectionSample>() {
            public int compare(CollectionSample a, CollectionSample b) {
                return b.getSize() - a.getSize();
            }
        });
        MemoryConfigApplier memoryMonitor = ObjectMonitorService.getMemoryMonitor();
        int taken = 0;
        for (CollectionSample sample : samples) {
            Object collection = sample.getObject();
            // The threshold is read on every pass. taken counts only registered samples, so with a
            // cap of 2, threshold 750 and sizes 900, 800, 700, two are taken if both collections
            // are alive, and 700 ends the loop.
            if (taken >= maxCollections || sample.getSize() < monitor.getThreshold()) {
                break;
            }
            // A collection already garbage collected, or an absent memory config applier, is
            // skipped without counting against the cap.
            if (collection != null && memoryMonitor != null) {
                String className = ClassNameUtil.getName(collection.getClass());
                // The identity hash in hex gives instances of one class distinct names; a hash of
                // 255 ends the name in @ff.
                String name = className + '@' + Integer.toHexString(System.identityHashCode(collection));
                memoryMonitor.registerSnapshot(new MemoryCacheEntry(collection, name, className, className,
                        new HashMap<String, String>(), ApplicationDiagnosticDataType.COLLECTIONS, sample.getSize(), null,
                        sample.getType()));
                taken++;
            }
        }
    }
}
