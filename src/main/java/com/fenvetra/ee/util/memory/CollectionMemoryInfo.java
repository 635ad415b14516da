/*
 * Carries one collection's summary: description, details and properties are fixed when it is
 * built, and the id is set afterwards.
 */
package com.fenvetra.ee.util.memory;

import java.util.Map;

/** What a monitored collection holds, as reported to the controller. */
public class CollectionMemoryInfo {

    /**
     * 0 until setId is called.
     */
    private long id;
    private final String description;
    private final String details;
    private final Map<String, String> properties;

    public CollectionMemoryInfo(String description, String details, Map<String, String> properties) {
        this.description = description;
        this.details = details;
        // Kept as passed, not copied, so the caller's later changes to the map show here.
        this.properties = properties;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public String getDetails() {
        return details;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        // Leaves out details.
        return id + " " + description + " " + properties;
    }
}
