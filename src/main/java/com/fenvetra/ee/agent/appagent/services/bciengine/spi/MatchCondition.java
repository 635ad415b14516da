/*
 * Adapts event checks to an abstract ClassLoadContext check by casting the event.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A class condition decided on the class name and loader alone.
 */
public abstract class MatchCondition implements ClassSelector {

    public abstract boolean matches(ClassLoadContext context);

    /**
     * The event must also be a ClassLoadContext; otherwise the cast throws ClassCastException.
     */
    public boolean matches(ClassInstrumentationEvent event) {
        return matches((ClassLoadContext) event);
    }
}
