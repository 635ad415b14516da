/*
 * A single predicate on the event for a class being loaded; the matchers, filters and rules here
 * implement and combine it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Class side of a match rule: says whether a class being loaded is one the rule is about.
 */
public interface ClassSelector {

    boolean matches(ClassInstrumentationEvent event);
}
