/*
 * An agent event that also carries a numeric id, set once in the constructor together with the
 * five base event values; the id has a getter but no setter.
 */
package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import java.util.Map;

public class ObjectContentSummaryEventData extends AgentEventData {
    private long id;

    public ObjectContentSummaryEventData(long eventTime, NotificationSeverity severity, EventType type, Map properties, String summary, long id) {
        super(eventTime, severity, type, properties, summary);
        this.id = id;
    }

    public long getId() {
        return id;
    }

}
