/*
 * Tightens ServiceEndpointRules: hasEnabledRules reports false while the disabled-config flag is
 * set, which makes ServiceEndpointDetector skip detection entirely. The flag is recomputed from
 * the configs on every setMatchConfigs call, before the parent stores them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;

import java.util.List;

public class StrictServiceEndpointRules extends ServiceEndpointRules {

    private volatile boolean anyConfigDisabled = false;

    public void setMatchConfigs(List<ServiceEndpointMatchConfig> matchConfigs) {
        for (ServiceEndpointMatchConfig matchConfig : matchConfigs) {
            if (matchConfig.isEnabled() == false) {
                anyConfigDisabled = true;
            } else {
                anyConfigDisabled = false;
            }
        }
        super.setMatchConfigs(matchConfigs);
    }

    public boolean hasEnabledRules() {
        if (anyConfigDisabled == true) return false;
        return super.hasEnabledRules();
    }
}
