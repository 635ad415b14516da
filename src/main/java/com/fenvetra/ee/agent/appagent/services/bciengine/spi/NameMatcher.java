/*
 * Matches a method by an exact name or, when built from a StringMatch, by that match; the
 * descriptor is ignored, so every overload of a name matches.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Methods by name alone, whatever their parameters.
 */
public class NameMatcher implements MethodSelector {

    private final String name;
    private final StringMatch match;

    public NameMatcher(String name) {
        this.name = name;
        this.match = null;
    }

    public NameMatcher(StringMatch match) {
        this.name = null;
        this.match = match;
    }

    /**
     * A name set at construction takes precedence; the StringMatch is consulted only when the name
     * is null.
     */
    public boolean matches(String methodName, String descriptor) {
        return name != null ? name.equals(methodName) : match.matchString(methodName);
    }

    /** Alike by name, or by the kind, pattern and sense of the string match: callers name bindings to remove by new matchers. */
    public boolean equals(Object o) {
        return o instanceof NameMatcher && (name == null ? String.valueOf(match).equals(String.valueOf(((NameMatcher) o).match))
                : name.equals(((NameMatcher) o).name));
    }

    /**
     * Hashes the same text that equals compares, so equal matchers produce equal hashes.
     */
    public int hashCode() {
        return name == null ? String.valueOf(match).hashCode() : name.hashCode();
    }
}
