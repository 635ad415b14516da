package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Marks a listener that is registered with the engine for calls through an {@link EventContext}.
 */
public interface ConfigListener {
}
