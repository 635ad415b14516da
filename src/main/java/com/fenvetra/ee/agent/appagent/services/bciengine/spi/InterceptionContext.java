package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The engine as the sessions that hold it by this name see it; it is an {@link InstrumentationContext}.
 */
public interface InterceptionContext {
}
