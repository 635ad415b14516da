package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Map;

/**
 * A store for transaction data.
 */
public interface TransactionStore {
    /**
     * Record the occurrence of an observed transaction
     * @param transactionName
     * @param applicationName
     * @param component
     * @param callCount
     * @param callsWithError
     * @param cumulativeTimeMillis
     * @param cumulativeTimeOfSlowestCall
     * @param errorMessage
     */
    void record(String transactionName, String applicationName, String component, int callCount, int callsWithError, int cumulativeTimeMillis, int cumulativeTimeOfSlowestCall, String errorMessage);

    /**
     * Get collected transaction statistics
     * @return Map of String -> TransactionStatsBucket containing all recorded transactions
     */
    Map<String,TransactionStatsBucket> getBuckets();
}
