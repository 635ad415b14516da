/*
 * A class selector that accepts every instrumentation event, ignoring its contents.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Every class.
 */
public class MatchAllMatcher implements ClassSelector {

    public boolean matches(ClassInstrumentationEvent event) {
        return true;
    }
}
