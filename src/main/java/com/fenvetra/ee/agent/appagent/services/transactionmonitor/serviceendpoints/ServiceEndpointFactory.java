package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionAgentApi;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionScope;

/**
 * A factory for service endpoints.
 *
 */
public interface ServiceEndpointFactory
{
    ServiceEndpoint createEndpoint(
            TransactionContext transactionContext,
            TransactionRecord transactionRecord,
            Object rule,
            String endpointName,
            String requestGuid,
            Object[] activityList,
            int breakoutStartIndex,
            AgentContext agentContext,
            EntryPointDelegate entryPointService,
            TransactionDiscovery transactionDiscovery,
            EntryPointHandler entryPointHandler,
            TransactionScope transactionScope
    );

    public ServiceEndpoint createEndpoint(
            Object rule,
            String endpointName,
            String requestGuid,
            Object[] activityList,
            int breakoutStartIndex,
            TransactionInfo transactionInfo,
            TransactionAgentApi transactionAgentApi,
            AgentContext agentContext
    );

    void setEnabled(boolean enable);
}
