/*
 * Adapts a ClassSelector to the ClassFilter interface by forwarding each event to it unchanged.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A class selector used as a filter of a rule.
 */
public class RuleWrapper implements ClassFilter {

    private final ClassSelector selector;

    public RuleWrapper(ClassSelector selector) {
        this.selector = selector;
    }

    public boolean matches(ClassInstrumentationEvent event) {
        return selector.matches(event);
    }
}
