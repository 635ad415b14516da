/*
 * Holds the object only weakly, so sampling never keeps it alive. The size is fixed at
 * construction, while the type is worked out on each call.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryInfo;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;

/**
 * A captured collection, held weakly, and its size when it was sampled.
 */
public class CollectionSample {

    private final WeakReference<Object> collection;
    private final int size;

    public CollectionSample(Object collection) {
        this.collection = new WeakReference<Object>(collection);
        // Collections and maps report their size and anything else gets -1; the memory
        // CollectionFactory uses that -1 to drop the sample when tracking is off.
        this.size = collection instanceof Collection ? ((Collection<?>) collection).size()
                : collection instanceof Map ? ((Map<?, ?>) collection).size() : -1;
    }

    public Object getObject() {
        return collection.get();
    }

    /** The number of elements when sampled, -1 for an object that is neither a collection nor a map. */
    public int getSize() {
        return size;
    }

    public MemoryInfo.COLLECTION_TYPE getType() {
        // Once the object has been collected, get returns null, so the type becomes UNKNOWN even
        // when the recorded size is 0 or more.
        Object o = collection.get();
        return o instanceof Map ? MemoryInfo.COLLECTION_TYPE.MAP
                : o instanceof Collection ? MemoryInfo.COLLECTION_TYPE.COLLECTION : MemoryInfo.COLLECTION_TYPE.UNKNOWN;
    }
}
