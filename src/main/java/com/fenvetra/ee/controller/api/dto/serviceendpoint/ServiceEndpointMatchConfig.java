/*
 * Holds an enabled flag, a discovery naming configuration and a transaction entry point type for
 * service endpoint matching. All three are read-only here and default to false or null.
 */
package com.fenvetra.ee.controller.api.dto.serviceendpoint;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;

public class ServiceEndpointMatchConfig {
    private boolean enabled;
    private DiscoveryNamingConfig discoveryConfig;
    private TransactionEntryPointType entryPointType;

    public boolean isEnabled() {
        return enabled;
    }

    public DiscoveryNamingConfig getDiscoveryConfig() {
        return discoveryConfig;
    }

    public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

}
