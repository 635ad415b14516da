/*
 * Heap MemoryUsage from java.lang.management plus two long counters the memory monitor samples.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import java.lang.management.MemoryUsage;

/**
 * The heap's use and two sampled counts (the garbage collector's) that the memory monitor reads.
 */
public interface MemoryStatsProvider {

    MemoryUsage getHeapUsage();

    long getPrimaryCount();

    long getSecondaryCount();
}
