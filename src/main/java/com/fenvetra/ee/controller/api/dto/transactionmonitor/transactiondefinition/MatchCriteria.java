/*
 * Couples a discovery naming configuration with a custom match-point definition. Both fields start
 * null and are filled through setters.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class MatchCriteria {
    private DiscoveryNamingConfig namingConfig;
    private CustomMatchPointDefinition matchRule;

    public void setNamingConfig(DiscoveryNamingConfig namingConfig) {
        this.namingConfig = namingConfig;
    }

    public CustomMatchPointDefinition getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(CustomMatchPointDefinition matchRule) {
        this.matchRule = matchRule;
    }

}
