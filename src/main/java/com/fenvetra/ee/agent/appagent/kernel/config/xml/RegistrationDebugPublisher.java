/*
 * Wraps a registration message in a named debug event and hands it to the shared debug event
 * sender.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugEvent;
import com.fenvetra.ee.rest.controller.request.RegistrationMessage;

/**
 * Passes registration requests and answers to the agent debugger.
 */
class RegistrationDebugPublisher {

    /**
     * The event name is what tells a request from an answer; the message object is passed along as
     * is.
     */
    static void publish(RegistrationMessage message, String eventName) {
        AgentDebugEventSender.getInstance().onEvent(new AgentDebugEvent(eventName, message));
    }
}
