/*
 * Hands each captured object to MemoryMonitor.recordRelease, without its class name.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

/**
 * Records the collections referenced again, for the collection monitoring.
 */
public class ReferenceInterceptor extends CaptureInterceptor {

    void capture(Object target, String className) {
        MemoryMonitor.recordRelease(target);
    }
}
