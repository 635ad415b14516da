/*
 * Wraps one transaction context and the ids of its service endpoints. Every getter except the
 * endpoint ids reads from the wrapped context at call time, so the values follow changes made to
 * the transaction after this object was built.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.IdCollection;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;

import java.util.Collection;

/**
 * What the snapshot sender reads of the request a snapshot was taken of.
 */
public class TransactionAgentContext {

    private final TransactionContext2 transaction;
    private final IdCollection serviceEndPointIds;

    /**
     * Neither argument is checked; with a null transaction, every getter except
     * getServiceEndPointIds throws NullPointerException.
     */
    public TransactionAgentContext(TransactionContext2 transaction, IdCollection serviceEndPointIds) {
        this.transaction = transaction;
        this.serviceEndPointIds = serviceEndPointIds;
    }

    public IdCollection getServiceEndPointIds() {
        return serviceEndPointIds;
    }

    public BusinessTransaction2 getTransactionDefinition() {
        return transaction.getBusinessTransaction();
    }

    public RequestUserExperience getUserExperience() {
        return transaction.getUserExperience();
    }

    // The errors of the request
    public Collection<ErrorInfo> getRequestKey() {
        return transaction.getErrors();
    }
}
