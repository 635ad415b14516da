/*
 * Stores integer field values by field name in a concurrent map, and subclasses read them through
 * getValue. A field not yet set reads as null, and the map rejects a null value with
 * NullPointerException.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.statistics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An object (a resource pool, say) whose fields are filled from JMX attribute values and which tells when one of
 * its limits is reached.
 */
public abstract class AManagedObject {

    private final Map<String, Integer> values = new ConcurrentHashMap<String, Integer>();

    public void setValue(String fieldName, Integer value) {
        values.put(fieldName, value);
    }

    protected Integer getValue(String fieldName) {
        return values.get(fieldName);
    }

    public abstract boolean isLimitReached();

    /**
     * @return the message of the event sent for the object known under the given name
     */
    public abstract String getLimitMessage(String name);
}
