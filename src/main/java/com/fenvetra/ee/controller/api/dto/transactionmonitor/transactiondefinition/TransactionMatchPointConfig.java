/*
 * Configures how one entry point is matched: an enabled flag, discovery settings, a set of custom
 * match-point definitions, and an entry-point type that is set separately. Custom definitions can
 * be read back as a fresh ArrayList copy or added one at a time. If the set is null when a
 * definition is added, a LinkedHashSet is created first so insertion order is kept and duplicates
 * are dropped under the set's equality rules.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class TransactionMatchPointConfig {
    private boolean enabled;
    private MatchPointDiscoveryConfig discoveryConfig;
    private Set<CustomMatchPointDefinition> customDefinitions;
    private TransactionEntryPointType entryPointType;

    /**
     * Keeps the given set itself, so definitions added later through addCustomMatchPointDefinition
     * also appear in the caller's set. entryPointType stays null until its setter runs.
     */
    public TransactionMatchPointConfig(boolean enabled, MatchPointDiscoveryConfig discoveryConfig, Set<CustomMatchPointDefinition> customDefinitions) {
        this.enabled = enabled;
        this.discoveryConfig = discoveryConfig;
        this.customDefinitions = customDefinitions;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public MatchPointDiscoveryConfig getDiscoveryConfig() {
        return discoveryConfig;
    }

    public Set<CustomMatchPointDefinition> getCustomDefinitions() {
        return customDefinitions;
    }

    public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

    public void setEntryPointType(TransactionEntryPointType entryPointType) {
        this.entryPointType = entryPointType;
    }

    public ArrayList<CustomMatchPointDefinition> getCustomMatchPointDefinitionsAsArrayList() {
        return customDefinitions == null ? new ArrayList<CustomMatchPointDefinition>()
                : new ArrayList<CustomMatchPointDefinition>(customDefinitions);
    }

    public void addCustomMatchPointDefinition(CustomMatchPointDefinition definition) {
        if (customDefinitions == null) {
            customDefinitions = new LinkedHashSet<CustomMatchPointDefinition>();
        }
        customDefinitions.add(definition);
    }
}
