/*
 * Collects named properties for one agent event and publishes that event through the agent
 * context's event service. The event has INFO severity and type AGENT_EVENT, and its timestamp is
 * taken when publish is called.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.Clock;

import java.util.LinkedHashMap;
import java.util.Map;

/** An agent event about the JDBC instrumentation: its summary and properties, sent to the controller on publish. */
public class SqlTraceRecorder {

    private final String summary;
    /**
     * LinkedHashMap keeps properties in the order they were first added. Adding a name again
     * replaces its value but keeps its position.
     */
    private final Map<String, String> properties = new LinkedHashMap<String, String>();

    public SqlTraceRecorder(String summary) {
        this.summary = summary;
    }

    public void addProperty(String name, String value) {
        properties.put(name, value);
    }

    public void publish() {
        AgentContext.getInstance().getEventService().publishEvent(
                new AgentEventData(Clock.now(), NotificationSeverity.INFO, EventType.AGENT_EVENT, properties, summary));
    }
}
