/*
 * Describes how one kind of backend is discovered and named: its exit-point type and subtype,
 * enable flags, a priority, match conditions, and the identity options used to name it. All fields
 * are read-only after construction. The no-argument constructor leaves every field at its default,
 * and the two-argument one builds a config for a single exit-point type with discovery turned on.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class BackendDiscoveryConfig {
    private String name;
    private boolean discoveryEnabled;
    private boolean correlationEnabled;
    /**
     * Kept apart from correlationEnabled; nothing here stops correlation from being enabled on a
     * config that does not support it.
     */
    private boolean supportsCorrelation;
    private int priority;
    private String exitPointType;
    private BackendDiscoveryCondition[] discoveryConditions;
    private BackendIdentityOption[] identityOptions;
    private String exitPointSubType;
    private long id;

    public BackendDiscoveryConfig() {
    }

    /**
     * Uses the exit-point type as the name too, so HTTP gives the name HTTP. Correlation stays
     * off, priority stays 0, and the conditions, subtype and id keep their defaults.
     */
    public BackendDiscoveryConfig(String exitPointType, BackendIdentityOption[] identityOptions) {
        this.name = exitPointType;
        this.exitPointType = exitPointType;
        this.identityOptions = identityOptions;
        this.discoveryEnabled = true;
    }

    public String getName() {
        return name;
    }

    public boolean isDiscoveryEnabled() {
        return discoveryEnabled;
    }

    public boolean isCorrelationEnabled() {
        return correlationEnabled;
    }

    public boolean isSupportsCorrelation() {
        return supportsCorrelation;
    }

    public int getPriority() {
        return priority;
    }

    public String getExitPointType() {
        return exitPointType;
    }

    public BackendDiscoveryCondition[] getDiscoveryConditions() {
        return discoveryConditions;
    }

    public BackendIdentityOption[] getIdentityOptions() {
        return identityOptions;
    }

    public String getExitPointSubType() {
        return exitPointSubType;
    }

    public long getId() {
        return id;
    }

}
