/*
 * Hands each captured object, together with the class name it is given, to
 * MemoryMonitor.recordAllocationNamed.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

/**
 * Records the maps, queues and other collections made, with their class name, for the collection monitoring.
 */
public class SecondaryCaptureInterceptor extends CaptureInterceptor {

    void capture(Object target, String className) {
        MemoryMonitor.recordAllocationNamed(target, className);
    }
}
