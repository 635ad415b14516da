package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The engine, under the name some services hold it by.
 */
public interface InterceptionEngine extends InstrumentationContext {
}
