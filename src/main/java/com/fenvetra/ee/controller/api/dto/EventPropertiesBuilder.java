/*
 * Holds an event's description, name-value properties and details, each with its own getter and
 * setter and null until set.
 */
package com.fenvetra.ee.controller.api.dto;

public class EventPropertiesBuilder {
    private String description;
    private NameValuePair[] properties;
    private String details;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public NameValuePair[] getProperties() {
        return properties;
    }

    /**
     * Stores the array as given; NameValuePair.convertMap can build one from a map.
     */
    public void setProperties(NameValuePair[] properties) {
        this.properties = properties;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

}
