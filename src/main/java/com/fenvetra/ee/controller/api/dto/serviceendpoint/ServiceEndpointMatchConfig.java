package com.fenvetra.ee.controller.api.dto.serviceendpoint;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;

public class ServiceEndpointMatchConfig {
    private boolean enabled;
    private MatchPointDiscoveryConfig discoveryConfig;
    private TransactionEntryPointType entryPointType;

    public boolean isEnabled() {
        return enabled;
    }

    public MatchPointDiscoveryConfig getDiscoveryConfig() {
        return discoveryConfig;
    }

    public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

}
