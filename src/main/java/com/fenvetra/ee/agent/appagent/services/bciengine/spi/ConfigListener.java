package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Marks a listener that is registered with the engine for calls through an {@link EventContext}.
 */
public interface ConfigListener {

    void onCallStart(ClassInstrumentationEvent event, EventContext context);

    void onCallEnd(ClassInstrumentationEvent event, HookValue value, HookArgs args, EventContext context);
}
