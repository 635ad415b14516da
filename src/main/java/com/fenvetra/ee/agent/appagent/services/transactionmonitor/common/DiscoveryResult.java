/*
 * Wraps the controller's diagnostic data answer and reads each collection from it on every call,
 * so the getters show the wrapped object as it is at that moment; the ignored list is always null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.controller.request.DiagnosticDataSource;

import java.util.Collection;

/** The controller's answer to a business transaction discovery request. */
public class DiscoveryResult {

    /**
     * Each getter reads through this reference, so a null response makes every getter except
     * getIgnoredTransactions throw a NullPointerException.
     */
    private final DiagnosticDataSource response;

    public DiscoveryResult(DiagnosticDataSource response) {
        this.response = response;
    }

    public Collection<BusinessTransaction> getDiscoveredTransactions() {
        return response.getDiscoveredBusinessTransactions();
    }

    public Collection<BusinessTransaction> getExcludedTransactions() {
        return response.getExcludedBusinessTransactions();
    }

    /** The transactions to ignore from now on: the answer carries no such list apart from the excluded ones. */
    public Collection<BusinessTransaction> getIgnoredTransactions() {
        return null;
    }

    public Collection<UnresolvedBackendCallInfo> getUnresolvedCalls() {
        return response.getUnresolvedBackendCalls();
    }
}
