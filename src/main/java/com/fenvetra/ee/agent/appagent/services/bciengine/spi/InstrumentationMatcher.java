package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A class selector that subclasses implement by {@link #matches(ClassInstrumentationEvent)}.
 */
public abstract class InstrumentationMatcher implements ClassSelector {
}
