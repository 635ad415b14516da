/*
 * Combines event publishing with a per-type rate check. shouldReport takes an event type and an
 * interval in milliseconds, and report sends a summary for a type.
 */
package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.events.AgentEventData;

/**
 * The services every agent service may use: publishing events to the controller, with a limit on how often an
 * event of one type is reported.
 */
public interface CommonServices {

    void publishEvent(AgentEventData event);

    CommonServices getEventService();

    boolean shouldReport(EventType type, long intervalMillis);

    void report(EventType type, String summary);
}
