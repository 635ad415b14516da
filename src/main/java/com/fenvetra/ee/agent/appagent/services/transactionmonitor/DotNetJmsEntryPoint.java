/*
 * Adapts the inherited JMS entry-point matcher to .NET JMS by returning DOTNET_JMS as both its
 * entry-point type and its business-transaction type, while the constructor only forwards the
 * agent context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsEntryPointMatcher;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public class DotNetJmsEntryPoint extends JmsEntryPointMatcher
{
    public DotNetJmsEntryPoint(AgentContext agentContext)
    {
        super(agentContext);
    }

    @Override
    protected TransactionEntryPointType getEntryPointType()
    {
        return TransactionEntryPointType.DOTNET_JMS;
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType()
    {
        return BusinessTransactionType.DOTNET_JMS;
    }
}
