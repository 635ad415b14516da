package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A class selector used as a filter on the classes a rule may apply to.
 */
public interface ClassFilter extends ClassSelector {
}
