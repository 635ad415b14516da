/*
 * Pairs a call key with the listener for it. Equality needs an equal key and the very same
 * listener instance. The hash uses only the key, which stays consistent with that equality.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A tracked call and the listener registered for it.
 */
public class EventContext {

    private final CallKey key;
    private final ConfigListener listener;

    public EventContext(CallKey key, ConfigListener listener) {
        this.key = key;
        this.listener = listener;
    }

    public boolean equals(Object o) {
        return o instanceof EventContext && key.equals(((EventContext) o).key) && listener == ((EventContext) o).listener;
    }

    public int hashCode() {
        return key.hashCode();
    }
}
