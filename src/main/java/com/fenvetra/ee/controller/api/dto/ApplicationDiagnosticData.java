/*
 * Carries one diagnostic record with its key, name, summary and type, plus an optional serialized
 * payload, related entities and string properties. The four-argument constructor sets the
 * identity, and the optional parts are added with setters afterwards. Its string form is just the
 * type and key.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;

import java.util.Map;

/** Something the agent registers with the controller to get an id for: an error, a stack trace, a tracked object. */
public class ApplicationDiagnosticData {
    private String key;
    private String name;
    private String summary;
    private ApplicationDiagnosticDataType type;
    private EntityDefinition[] relatedEntities;
    private String payload;
    private Map<String, String> properties;

    /**
     * Leaves every field null; the setters then fill only payload, properties and related
     * entities, so key, name, summary and type stay null for an instance built this way.
     */
    public ApplicationDiagnosticData() {
    }

    /**
     * Payload, properties and related entities stay null until their setters are called.
     */
    public ApplicationDiagnosticData(String key, String name, String summary, ApplicationDiagnosticDataType type) {
        this.key = key;
        this.name = name;
        this.summary = summary;
        this.type = type;
    }

    /** The text by which the agent tells this data apart and the controller answers with its id. */
    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getSummary() {
        return summary;
    }

    public ApplicationDiagnosticDataType getType() {
        return type;
    }

    /**
     * Write-only in this class; no getter returns the array, and it is stored as given without
     * copying.
     */
    public void setRelatedEntities(EntityDefinition[] relatedEntities) {
        this.relatedEntities = relatedEntities;
    }

    /** The serialized content, such as a stack trace, or null. */
    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Stores the caller's map itself, so later changes the caller makes to that map show through
     * getProperties.
     */
    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    @Override
    public String toString() {
        // Joins type and key with a space, for example STACK_TRACE and "k1" give "STACK_TRACE k1";
        // a null part prints as "null".
        return type + " " + key;
    }
}
