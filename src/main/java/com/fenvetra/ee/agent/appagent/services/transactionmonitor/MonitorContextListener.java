/*
 * Reuses the servlet transaction discovery unchanged and only reports its entry points with the
 * type ASP_DOTNET.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletTransactionDiscovery;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/** The discovery of the ASP.NET entry points: web requests, discovered as the servlet ones are. */
public class MonitorContextListener extends ServletTransactionDiscovery {

    public MonitorContextListener(AgentContext agentContext) {
        super(agentContext);
    }

    /**
     * This override is the only difference from ServletTransactionDiscovery: it sets the type
     * attached to each discovered entry point.
     */
    @Override
    protected TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.ASP_DOTNET;
    }
}
