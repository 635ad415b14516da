/*
 * Pairs a found business transaction with the caller chain of its correlation, built either
 * without a correlation (an empty chain) or from one, so readers never need a null check on the
 * chain.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.util.javaspecific.CorrelationInfo;

import java.util.Collections;
import java.util.List;

/**
 * The business transaction found for a request, with the caller chain of its correlation (empty when uncorrelated).
 */
final class ResolvedTransaction {
    final BusinessTransaction2 transaction;
    final List<CallerChainEntry> correlations;

    ResolvedTransaction(BusinessTransaction2 transaction) {
        this.transaction = transaction;
        // An immutable empty list, so callers can always iterate the chain but cannot add to it.
        this.correlations = Collections.emptyList();
    }

    ResolvedTransaction(BusinessTransaction2 transaction, CorrelationInfo correlation) {
        this.transaction = transaction;
        // The correlation must not be null, or this line throws NullPointerException; the chain is
        // held as the correlation returns it.
        this.correlations = correlation.getCallerChain();
    }
}
