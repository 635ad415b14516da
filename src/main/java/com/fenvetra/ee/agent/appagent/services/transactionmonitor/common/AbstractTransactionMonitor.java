/*
 * Holds the latest match point configuration in a volatile field, so a thread installing
 * interceptors sees an update made by the thread that received it. Each update replaces the
 * previous one. Passing null returns the monitor to having no configuration, and hasAgentConfig
 * and isAlwaysEnabled then report false.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * Base of the monitors and registrars that install interceptors from the match point configuration the controller
 * sends: it keeps the latest configuration for them.
 */
public abstract class AbstractTransactionMonitor {

    private volatile TransactionMatchPointConfig agentMatchPointConfig;

    public void updateConfig(TransactionMatchPointConfig matchPointConfig) {
        this.agentMatchPointConfig = matchPointConfig;
    }

    protected boolean hasAgentConfig() {
        return agentMatchPointConfig != null;
    }

    /** Whether the latest configuration from the controller turns the interceptors on, whatever the local one says. */
    protected boolean isAlwaysEnabled() {
        return agentMatchPointConfig != null && agentMatchPointConfig.isEnabled();
    }

    protected TransactionMatchPointConfig getAgentMatchPointConfig() {
        return agentMatchPointConfig;
    }
}
