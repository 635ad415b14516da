/*
 * Declares the contract for creating ServiceEndpoint instances from a rule, an endpoint name, a
 * request id and an activity list with a breakout start index, plus a setEnabled toggle. The two
 * overloads take transaction state in different shapes: one takes the full set of contexts, the
 * delegate, the discovery and the handler objects, while the other takes a transaction info
 * record, a TransactionAgentApi and the agent context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionAgentApi;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;

/**
 * A factory for service endpoints.
 *
 */
public interface ServiceEndpointFactory
{
    ServiceEndpoint createEndpoint(
            TransactionContext transactionContext,
            TransactionContext2 transactionRecord,
            Object rule,
            String endpointName,
            String requestGuid,
            Object[] activityList,
            int breakoutStartIndex,
            AgentContext agentContext,
            EntryPointDelegate entryPointService,
            TransactionDiscovery transactionDiscovery,
            EntryPointHandler entryPointHandler,
            TransactionContext3 transactionScope
    );

    /**
     * The transaction info type is fully qualified because it is the common-package
     * TransactionContext2, a different type from the imported TransactionContext2 used by the
     * first overload.
     */
    public ServiceEndpoint createEndpoint(
            Object rule,
            String endpointName,
            String requestGuid,
            Object[] activityList,
            int breakoutStartIndex,
            com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2 transactionInfo,
            TransactionAgentApi transactionAgentApi,
            AgentContext agentContext
    );

    void setEnabled(boolean enable);
}
