/*
 * Carries one event from the agent: severity, type, summary, a map of properties and an event
 * time, with an optional GUID, subtype, triggering entity and timestamp. The collections of
 * correlation ids, error ids and details start as null and are created on the first add, so an
 * event that never adds one keeps it null. TransientOperation and ObjectContentSummaryEventData
 * extend this class and add their own fields.
 */
package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.EventCorrelationType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgentEventData {
    private String subType;
    private String summary;
    private EntityDefinition triggeredEntity;
    private String guid;
    private NotificationSeverity notificationSeverity;
    private EventType type;
    /**
     * Set by the five-argument constructor; it is separate from timestamp, which only setTimestamp
     * writes.
     */
    private long eventTime;
    private Map<String, String> properties;
    private Map<String, EventCorrelationType> correlationIds;
    private long timestamp;
    private List<Long> errorIDs;
    private List<NameValuePair> eventDetails;

    /**
     * Leaves every field at its default: null references, zero times and no collections, for the
     * setters to fill.
     */
    public AgentEventData() {
    }

    /**
     * Properties arrive as a raw Map and the assignment is unchecked, so nothing here checks that
     * keys and values are strings; the caller's map is kept, not copied, so later changes show
     * through getProperties.
     */
    @SuppressWarnings("unchecked")
    public AgentEventData(long eventTime, NotificationSeverity notificationSeverity, EventType type, Map properties, String summary) {
        this.eventTime = eventTime;
        this.notificationSeverity = notificationSeverity;
        this.type = type;
        this.properties = properties;
        this.summary = summary;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setTriggeredEntity(EntityDefinition triggeredEntity) {
        this.triggeredEntity = triggeredEntity;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public NotificationSeverity getNotificationSeverity() {
        return notificationSeverity;
    }

    public void setNotificationSeverity(NotificationSeverity notificationSeverity) {
        this.notificationSeverity = notificationSeverity;
    }

    public EventType getType() {
        return type;
    }

    public void setType(EventType type) {
        this.type = type;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * A repeated id replaces the type stored for it, since a HashMap keeps one entry per key, and
     * the order of ids is not kept.
     */
    public void addCorrelationID(String id, EventCorrelationType type) {
        if (correlationIds == null) {
            correlationIds = new HashMap<String, EventCorrelationType>();
        }
        correlationIds.put(id, type);
    }

    /**
     * Duplicates are kept: adding 7 twice leaves [7, 7], each boxed into a Long.
     */
    public void addErrorID(long errorID) {
        if (errorIDs == null) {
            errorIDs = new ArrayList<Long>();
        }
        errorIDs.add(errorID);
    }

    /**
     * Details keep their insertion order and may repeat a name, unlike the properties map, where
     * one key holds one value.
     */
    public void addEventDetail(String name, String value) {
        if (eventDetails == null) {
            eventDetails = new ArrayList<NameValuePair>();
        }
        eventDetails.add(new NameValuePair(name, value));
    }
}
