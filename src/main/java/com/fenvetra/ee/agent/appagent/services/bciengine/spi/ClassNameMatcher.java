package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.HashSet;
import java.util.Set;

/**
 * Classes whose Java name the string match accepts, or that is one of the given names.
 */
public class ClassNameMatcher implements ClassFilter {

    private final StringMatch match;
    private final Set<String> names;

    public ClassNameMatcher(StringMatch match) {
        this.match = match;
        this.names = null;
    }

    public ClassNameMatcher(String[] names) {
        this.match = null;
        this.names = new HashSet<String>();
        for (String name : names) {
            this.names.add(name.replace('/', '.'));
        }
    }

    public boolean matches(ClassInstrumentationEvent event) {
        return match != null ? match.matchString(event.getName()) : names.contains(event.getName());
    }
}
