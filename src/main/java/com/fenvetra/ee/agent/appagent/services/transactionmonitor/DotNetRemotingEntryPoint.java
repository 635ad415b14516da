/*
 * Plain-object business transaction definition for .NET remoting. It hands the agent context to
 * its superclass and reports DOTNET_REMOTING as both the entry point type and the business
 * transaction type that the superclass requests.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoBusinessTransactionDefinition;

public class DotNetRemotingEntryPoint extends PojoBusinessTransactionDefinition {
    public DotNetRemotingEntryPoint(AgentContext agentContext) {
        super(agentContext);
    }

    @Override
    protected TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.DOTNET_REMOTING;
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.DOTNET_REMOTING;
    }
}
