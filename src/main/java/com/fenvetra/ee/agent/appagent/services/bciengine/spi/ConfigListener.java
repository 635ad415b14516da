package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Marks a listener that is registered with the engine for calls through an {@link EventContext}.
 */
public interface ConfigListener {

    /** A tracked call starts; listeners that do not follow calls ignore it. */
    default void onCallStart(ClassInstrumentationEvent event, EventContext context) {
    }

    /** A tracked call ends with the value and arguments given; listeners that do not follow calls ignore it. */
    default void onCallEnd(ClassInstrumentationEvent event, HookValue value, HookArgs args, EventContext context) {
    }
}
