/*
 * Collects what matching a call against custom match points produced: the definitions in the order
 * they were added, and the names gathered from them and from addNames. Both sets drop duplicates.
 * getDefinitions lets callers tell three outcomes apart by returning null, an empty set or the
 * definitions.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What matching a call against the custom match points found: the matching definitions, first match first, and
 * the names the call resolved to.
 */
public class MatchResult {

    private final long matchTime;
    /**
     * Insertion-ordered, so the first definition added is the one getMatchDefinition returns.
     */
    private final Set<CustomMatchPointDefinition> definitions = new LinkedHashSet<CustomMatchPointDefinition>();
    private final Set<String> names = new LinkedHashSet<String>();

    public MatchResult(long matchTime) {
        this.matchTime = matchTime;
    }

    public void addNames(Collection<String> matchedNames) {
        names.addAll(matchedNames);
    }

    /** Adds a matching definition and its name. */
    public void addDefinition(CustomMatchPointDefinition definition) {
        definitions.add(definition);
        names.add(definition.getName());
    }

    /**
     * The matching definitions, empty when the result only names the call; null when it neither matched a definition
     * nor names the call (the call is then named by discovery).
     */
    public Set<CustomMatchPointDefinition> getDefinitions() {
        // For example, when only addNames was called, names is non-empty and definitions is empty,
        // so the empty set comes back. When nothing was added at all, the result is null.
        return definitions.isEmpty() && names.isEmpty() ? null : definitions;
    }

    /** The first matching definition, or null when none matched. */
    public CustomMatchPointDefinition getMatchDefinition() {
        return definitions.isEmpty() ? null : definitions.iterator().next();
    }

    public CustomMatchPointDefinition getDefinition() {
        return getMatchDefinition();
    }

    /**
     * Returns the live set rather than a copy, so changes a caller makes show up in this result
     * and in getMatchedNames.
     */
    public Set<String> getNames() {
        return names;
    }

    public Set<String> getMatchedNames() {
        return names;
    }

    @Override
    public String toString() {
        return "MatchResult[time=" + matchTime + ", definitions=" + definitions + ", names=" + names + "]";
    }
}
