/*
 * Describes automatic match-point discovery: whether it is on, how discovered points are named and
 * which ExcludeRule entries apply. Naming can be held either as an untyped scheme object with a
 * raw property map or as a DiscoveryNamingConfig. The class stores all three side by side and does
 * nothing to reconcile them.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import java.util.Map;

public class MatchPointDiscoveryConfig {
    private Object namingScheme;
    private Map namingSchemeProperties;
    private DiscoveryNamingConfig namingConfig;
    /**
     * Only the three-argument constructor assigns this, because there is no setter. An instance
     * made with the no-argument constructor therefore always reports false.
     */
    private boolean enabled;
    private ExcludeRule[] excludes;
    private String discoveryResolution;

    public MatchPointDiscoveryConfig() {
    }

    /**
     * Leaves namingSchemeProperties, namingConfig and discoveryResolution null, so each must be
     * set afterwards if needed.
     */
    public MatchPointDiscoveryConfig(boolean enabled, Object namingScheme, ExcludeRule[] excludes) {
        this.enabled = enabled;
        this.namingScheme = namingScheme;
        this.excludes = excludes;
    }

    public Object getNamingScheme() {
        return namingScheme;
    }

    public void setNamingScheme(Object namingScheme) {
        this.namingScheme = namingScheme;
    }

    public Map getNamingSchemeProperties() {
        return namingSchemeProperties;
    }

    public void setNamingSchemeProperties(Map namingSchemeProperties) {
        this.namingSchemeProperties = namingSchemeProperties;
    }

    public DiscoveryNamingConfig getNamingConfig() {
        return namingConfig;
    }

    public void setNamingConfig(DiscoveryNamingConfig namingConfig) {
        this.namingConfig = namingConfig;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ExcludeRule[] getExcludes() {
        return excludes;
    }

    public void setDiscoveryResolution(String discoveryResolution) {
        this.discoveryResolution = discoveryResolution;
    }

    public void setExcludes(ExcludeRule[] excludes) {
        this.excludes = excludes;
    }

}
