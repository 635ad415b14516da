/*
 * Hands each captured object to MemoryMonitor.recordAllocation, without its class name.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

/**
 * Records the lists and sets made, for the collection monitoring.
 */
public class PrimaryCaptureInterceptor extends CaptureInterceptor {

    void capture(Object target, String className) {
        MemoryMonitor.recordAllocation(target);
    }
}
