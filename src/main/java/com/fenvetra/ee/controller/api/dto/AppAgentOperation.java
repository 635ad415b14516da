/*
 * Holds an operation request as read-only fields: three GUID strings, a numeric id, the affected
 * entity, an operation name and its parameters. With no setters or filling constructor, a new
 * instance keeps every field null or 0.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;

/** An operation the controller asks of the agent on a monitored object; a transient operation carries it as a parameter. */
public class AppAgentOperation implements ITransientOperationParameters {
    private String actionGUID;
    private String eventGUID;
    private String rsdGUID;
    private long id;
    private EntityDefinition affectedEntity;
    private String operationName;
    /**
     * Can be null; NameValuePair.convertNameValuePairsToMap turns it into a lookup map, giving an
     * empty map for null and keeping the last value when a name repeats.
     */
    private NameValuePair[] properties;

    public String getActionGUID() {
        return actionGUID;
    }

    public String getEventGUID() {
        return eventGUID;
    }

    public String getRsdGUID() {
        return rsdGUID;
    }

    public long getId() {
        return id;
    }

    public EntityDefinition getAffectedEntity() {
        return affectedEntity;
    }

    public String getOperationName() {
        return operationName;
    }

    public NameValuePair[] getProperties() {
        return properties;
    }

}
