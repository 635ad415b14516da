/*
 * Sums the collection count and the collection time of up to two garbage collector beans set from
 * outside, and keeps the last process CPU time handed to it. The collectors can be set or replaced
 * at any time. Volatile fields let getters on another thread see the latest beans, and a collector
 * not yet set adds nothing.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import java.lang.management.GarbageCollectorMXBean;

/**
 * Follows the JVM's two garbage collectors (the young and the old generation's) for the JVM metrics: the number of
 * collections and the time spent collecting, both summed over the collectors found, and the process CPU time last
 * reported with them.
 */
public class GcListener {

    private final String logsDir;
    private volatile GarbageCollectorMXBean firstCollector;
    private volatile GarbageCollectorMXBean secondCollector;
    private volatile int cpuTimeMillis;

    public GcListener(String logsDir) {
        this.logsDir = logsDir;
    }

    public void setFirstCollector(GarbageCollectorMXBean collector) {
        this.firstCollector = collector;
    }

    public void setSecondCollector(GarbageCollectorMXBean collector) {
        this.secondCollector = collector;
    }

    /**
     * Example: the first collector reports 12 collections and the second reports -1, so the count
     * is 12 + 0 = 12.
     */
    public long getCollectionCount() {
        return sum(firstCollector, true) + sum(secondCollector, true);
    }

    public long getCollectionTime() {
        return sum(firstCollector, false) + sum(secondCollector, false);
    }

    // A collector that is missing or does not report its figure (-1) counts as 0
    private static long sum(GarbageCollectorMXBean collector, boolean count) {
        if (collector == null) {
            return 0L;
        }
        long value = count ? collector.getCollectionCount() : collector.getCollectionTime();
        return value < 0 ? 0L : value;
    }

    public void cpuTimeUpdated(int cpuTimeMillis) {
        this.cpuTimeMillis = cpuTimeMillis;
    }
}
