/*
 * Accepts a class only when both the configured matcher and the filter accept it. Because of the
 * short-circuit &&, the filter is never asked about a class the matcher has already rejected.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Accepts the classes the configured class matcher accepts that the filter also accepts.
 */
public class ConfigLookup implements ClassSelector {

    private final ClassMatcher config;
    private final ClassSelector filter;

    public ConfigLookup(ClassMatcher config, ClassSelector filter) {
        this.config = config;
        this.filter = filter;
    }

    public boolean matches(ClassInstrumentationEvent event) {
        return config.matches(event) && filter.matches(event);
    }
}
