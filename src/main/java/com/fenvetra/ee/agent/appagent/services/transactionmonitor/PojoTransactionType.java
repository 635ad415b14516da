/*
 * Business transaction definition for plain-object entry points: it keeps all behaviour of
 * PojoBusinessTransactionDefinition and only supplies POCO as both the entry-point type and the
 * business transaction type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoBusinessTransactionDefinition;

public class PojoTransactionType extends PojoBusinessTransactionDefinition
{

    public PojoTransactionType(AgentContext agentContext)
    {
        super(agentContext);
    }

    @Override
    protected TransactionEntryPointType getEntryPointType()
    {
        return TransactionEntryPointType. POCO;
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType()
    {
        return BusinessTransactionType.POCO;
    }
}
