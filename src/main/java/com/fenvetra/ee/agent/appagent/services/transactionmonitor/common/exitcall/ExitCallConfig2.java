/*
 * Immutable holder of three values, each served by several accessors: enabled by isEnabled,
 * shouldCache and isNodeProperty; the rule list by getRules, getBackendRules and getDefinitions;
 * the default flag by the five remaining boolean getters. Changing how one value is set therefore
 * changes every accessor of its group at once.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;

import java.util.List;

/**
 * The backend discovery setting of one kind of exit call: whether detection (and its cache) is on, the discovery
 * rules, and whether the default rule is the only one in use, so that the first rule names every backend.
 * The detectors read the three values under several names; each group of accessors below reads one value.
 */
public class ExitCallConfig2 {
    private final boolean enabled;
    /**
     * Stored and returned as the same list reference, not copied, so changes made by its owner
     * show through every getter; it may be null.
     */
    private final List<BackendDiscoveryRule> rules;
    private final boolean defaultDefinition;

    /** Enabled, with no rule list yet (the detectors test it for null: they then name a backend from its call's own properties). */
    public ExitCallConfig2() {
        // Example: new ExitCallConfig2().shouldCache() is true, getRules() is null and
        // isDefaultOnly() is false.
        this(true, null, false);
    }

    public ExitCallConfig2(boolean enabled, List<BackendDiscoveryRule> rules, boolean defaultDefinition) {
        this.enabled = enabled;
        this.rules = rules;
        this.defaultDefinition = defaultDefinition;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean shouldCache() {
        return enabled;
    }

    public boolean isNodeProperty() {
        return enabled;
    }

    public List<BackendDiscoveryRule> getRules() {
        return rules;
    }

    public List<BackendDiscoveryRule> getBackendRules() {
        return rules;
    }

    public List<BackendDiscoveryRule> getDefinitions() {
        return rules;
    }

    public boolean usesDefaultDefinition() {
        return defaultDefinition;
    }

    public boolean isDefaultDiscovery() {
        return defaultDefinition;
    }

    public boolean isDefaultOnly() {
        return defaultDefinition;
    }

    public boolean isDiscoveryMode() {
        return defaultDefinition;
    }

    public boolean isSingleDefinition() {
        return defaultDefinition;
    }
}
