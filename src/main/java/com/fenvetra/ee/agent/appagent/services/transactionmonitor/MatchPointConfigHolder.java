package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRules;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * Holder class for holding the match point configuration.
 */
public class MatchPointConfigHolder implements NamingContext {

    /**
     * The match point configuration being held by this configuration.
     */
    private TransactionMatchPointConfig matchPointConfig;

    public MatchPointConfigHolder(TransactionMatchPointConfig matchPointConfig) {
        this.matchPointConfig = matchPointConfig;
    }

    public ServiceEndpointRules getServiceEndpoints() {
        return null;
    }

    @Override
    public TransactionMatchPointConfig getMatchPointConfig() {
        return this.matchPointConfig;
    }
}
