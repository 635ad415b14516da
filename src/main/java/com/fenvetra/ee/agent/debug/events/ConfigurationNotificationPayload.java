/*
 * Wraps a configuration notification's event name, which toString returns unchanged, so it prints
 * as that name.
 */
package com.fenvetra.ee.agent.debug.events;

public class ConfigurationNotificationPayload {

    private final String eventName;

    public ConfigurationNotificationPayload(String eventName) {
        this.eventName = eventName;
    }

    public String toString() {
        return eventName;
    }
}
