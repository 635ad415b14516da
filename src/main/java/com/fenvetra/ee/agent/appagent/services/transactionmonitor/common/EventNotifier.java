/*
 * Publishes a WARN agent event through the common services at most once per key for the life of
 * the instance; the concurrent set makes sure that threads racing on one key publish it only once.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.Clock;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Sends the controller a warning event once for each key, such as a limit the agent reached. */
public class EventNotifier {

    private final Set<String> raised = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final CommonServices events;

    public EventNotifier(CommonServices events) {
        this.events = events;
    }

    /** @return true while the event of the key may still be raised, that is until it was raised once */
    public boolean isRaised(String key) {
        return !raised.contains(key);
    }

    public void raise(String key, String summary, Map details) {
        // Set.add returns true only for the first caller with this key, so a second raise with
        // other details publishes nothing.
        if (raised.add(key)) {
            AgentEventData event = new AgentEventData(Clock.now(), NotificationSeverity.WARN, EventType.AGENT_EVENT,
                    details, summary);
            // The key doubles as the event's subtype.
            event.setSubType(key);
            events.publishEvent(event);
        }
    }
}
