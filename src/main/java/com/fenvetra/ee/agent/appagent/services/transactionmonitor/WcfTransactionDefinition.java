/*
 * Specializes the web-service transaction definition for WCF by reporting WCF as both its
 * entry-point type and its business transaction type, leaving all other handling to the parent.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceTransactionDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public class WcfTransactionDefinition extends WebServiceTransactionDefinition {

    public WcfTransactionDefinition(AgentContext context) {
        super(context);
    }

    /**
     * The parent calls these two overrides to classify transactions.
     */
    @Override
    protected TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.WCF;
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.WCF;
    }
}
