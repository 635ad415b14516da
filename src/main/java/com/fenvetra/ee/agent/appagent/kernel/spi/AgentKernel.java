/*
 * Event publishing with an on/off switch. Error, info and general events are published with a
 * summary and string properties. Some overloads also name a source, and errors carry an immediate
 * flag.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;

import java.util.Map;

/**
 * Publishes the agent's events; publishing can be switched off while the controller has the agent disabled.
 */
public interface AgentKernel {

    /**
     * @return the publisher whose switch the kernel turns
     */
    AgentKernel getEventService();

    /**
     * Together with disable, turns publishing back on after the controller has disabled the agent.
     */
    void enable();

    void disable();

    /**
     * The overloads differ only in the optional source string; the immediate flag is passed on for
     * the implementation to act on.
     */
    void publishErrorEvent(String summary, Map<String, String> properties, boolean immediate);

    void publishErrorEvent(String summary, Map<String, String> properties, String source, boolean immediate);

    void publishInfoEvent(String summary, Map<String, String> properties);

    void publishInfoEvent(String summary, Map<String, String> properties, String source);

    /**
     * The general form, where the caller chooses the severity and event type instead of error or
     * info.
     */
    void publishEvent(String summary, NotificationSeverity severity, EventType type, Map<String, String> properties);

    /** Publishes the event with all it carries (event time, sub-type, triggered entity, correlation ids...). */
    void publishEvent(AgentEventData event);
}
