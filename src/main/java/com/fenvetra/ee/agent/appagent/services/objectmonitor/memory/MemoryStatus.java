/*
 * Package-private shared counter, raised once for each batch the memory CollectionFactory hands to
 * a run's monitor.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

/**
 * The state of the collection sampling runs.
 */
final class MemoryStatus {

    /** The number of sample batches handed on by the runs so far. */
    static volatile int flushHandle;

    private MemoryStatus() {
    }
}
