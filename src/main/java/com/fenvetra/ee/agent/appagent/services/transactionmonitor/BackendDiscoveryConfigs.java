/*
 * Gathers the controller's default backend discovery configs for the JDBC, HTTP, RMI, web service
 * and JMS exit points in one place.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.BackendDiscoveryDefaults;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;

final class BackendDiscoveryConfigs {

    private BackendDiscoveryConfigs() {
    }

    /** The default discovery configs, which the rules of each exit point sub type are built from. */
    static BackendDiscoveryConfig[] getDefaults() {
        // Builds a new array on each call, so a caller may reorder or replace its slots without
        // affecting other callers, though the config objects themselves are shared.
        return new BackendDiscoveryConfig[] { BackendDiscoveryDefaults.JDBC_CONFIG, BackendDiscoveryDefaults.HTTP_CONFIG,
                BackendDiscoveryDefaults.RMI_CONFIG, BackendDiscoveryDefaults.WEB_SERVICE_CONFIG,
                BackendDiscoveryDefaults.JMS_CONFIG };
    }
}
