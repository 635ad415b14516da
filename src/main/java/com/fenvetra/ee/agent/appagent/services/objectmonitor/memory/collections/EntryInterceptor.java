/*
 * Records through MemoryMonitor.recordReleaseNamed, with no capture switch checked before
 * recording.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

/**
 * Records the collections whose entries are used, with their class name, for the collection monitoring.
 */
public class EntryInterceptor extends CaptureInterceptor {

    void capture(Object target, String className) {
        MemoryMonitor.recordReleaseNamed(target, className);
    }
}
