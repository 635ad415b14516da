/*
 * refreshCollections asks the service's memory monitor to clear its collections. It does nothing
 * when the service has no memory monitor set.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryConfigApplier;
import com.fenvetra.ee.agent.commonservices.CommonServices;

/**
 * Drops the collections taken under monitoring when collection monitoring stops, so that they are found anew.
 */
public class CollectionTracker {

    public CollectionTracker(CommonServices eventService) {
    }

    public void refreshCollections() {
        MemoryConfigApplier memoryMonitor = ObjectMonitorService.getMemoryMonitor();
        if (memoryMonitor != null) {
            memoryMonitor.clearCollections();
        }
    }
}
