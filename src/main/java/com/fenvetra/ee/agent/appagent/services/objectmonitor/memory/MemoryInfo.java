/*
 * Only a holder for COLLECTION_TYPE; CollectionSample.getType picks MAP first, then COLLECTION,
 * else UNKNOWN.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

/**
 * What the object monitoring knows of the kind of a monitored object.
 */
public final class MemoryInfo {

    /** The kind of a monitored object: a collection, a map, or neither. */
    public enum COLLECTION_TYPE {
        UNKNOWN, COLLECTION, MAP
    }

    private MemoryInfo() {
    }
}
