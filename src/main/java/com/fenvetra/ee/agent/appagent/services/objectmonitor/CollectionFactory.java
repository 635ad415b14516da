/*
 * Wraps one operations object and returns it from every accessor, so the collector, object tree,
 * event service and sizer are all the same instance, and the facade serves as its own mapper.
 * Enabling and disabling act on that one shared instance.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.ObjectMonitorOperations;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The operations of the object monitoring: the controller's operations on monitored objects, the events of the
 * object monitoring's interceptors, and the object name mappings set by the service's properties.
 */
public class CollectionFactory implements ObjectMonitor {

    private final ObjectMonitorOperations operations;
    /**
     * Thread-safe map from name to mapped name. A later mapping for the same name replaces the
     * earlier one, and the map refuses a null name or value with an exception.
     */
    private final Map<String, String> mappings = new ConcurrentHashMap<String, String>();

    public CollectionFactory(ObjectMonitorOperations operations) {
        this.operations = operations;
    }

    public ObjectMonitorOperations getCollector() {
        return operations;
    }

    public ObjectMonitorOperations getObjectTree() {
        return operations;
    }

    public ObjectMonitorOperations getEventService() {
        return operations;
    }

    public ObjectMonitorOperations getSizer() {
        return operations;
    }

    public CollectionFactory getMapper() {
        return this;
    }

    public void addMapping(String name, String mappedName) {
        mappings.put(name, mappedName);
    }

    /**
     * enable and disable only forward to the operations' start and stop; the facade keeps no state
     * of its own.
     */
    public void enable() {
        operations.start();
    }

    public void disable() {
        operations.stop();
    }
}
