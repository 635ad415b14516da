package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;

/**
 * Factory that builds endpoints from rules.
 *
 */
public interface ServiceEndpointBuilder
{
    /**
     * Builds a service endpoint based on the specified rules.
     */
    ServiceEndpoint createEndpoint(
            ServiceEndpointRules rules,
            TransactionContext3 transactionScope,
            EntryPointHandler entryPointHandler,
            EntryPointDelegate entryPointDelegate,        
            TransactionDiscovery transactionDiscovery
    );
}
