/*
 * Configuration debug event whose single detail is a notification payload, so its toString ends
 * with the payload's event name in brackets.
 */
package com.fenvetra.ee.agent.debug.nonboot.events;

import com.fenvetra.ee.agent.debug.events.AgentDebugEvent;
import com.fenvetra.ee.agent.debug.events.ConfigurationNotificationPayload;

public class AgentDebugConfigEvent extends AgentDebugEvent {

    public AgentDebugConfigEvent(String name, ConfigurationNotificationPayload payload) {
        super(name, payload);
    }
}
