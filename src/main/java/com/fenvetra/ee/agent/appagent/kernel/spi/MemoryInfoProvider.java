/*
 * Adapts garbage collection figures to the memory stats interface: the primary count is the
 * collection count and the secondary count is the collection time, either being -1 when unknown.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * The memory and garbage collection metrics of the JVM, as the JMX service provides them.
 */
public interface MemoryInfoProvider extends MemoryStatsProvider {

    /**
     * @return the number of collections of the JVM's garbage collectors, or -1 when unknown
     */
    long getGcCountValue();

    /**
     * @return the time the JVM's garbage collectors spent collecting, or -1 when unknown
     */
    long getGcTimeValue();

    /**
     * Default mappings, so implementers supply only the two garbage collection values.
     */
    default long getPrimaryCount() {
        return getGcCountValue();
    }

    default long getSecondaryCount() {
        return getGcTimeValue();
    }
}
