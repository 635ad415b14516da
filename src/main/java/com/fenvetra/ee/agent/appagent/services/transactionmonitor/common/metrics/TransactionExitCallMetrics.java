/*
 * Extends the transaction metrics with two ways to report exit calls in bulk: one for calls whose
 * backend is already known, one for calls still waiting on resolution. Both take totals for a
 * batch of calls (time, count and errors), the shortest and longest single time, and a custom
 * metric category.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCreationException;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.PHPExitCallCustomMetricName;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;

/**
 * The metrics of a business transaction that also take the exit calls an agent of another language reported for it,
 * each with the total time, count and errors of its calls.
 */
public interface TransactionExitCallMetrics extends TransactionMetrics {

    /**
     * Takes the call's value string and its caller chain directly. The unresolved variant below
     * takes the transaction and an ExitCallInfo instead, with no value string and no chain.
     */
    void reportResolvedExitCall(String value, boolean masked, TransactionExitPointType exitPointType,
                                String exitPointSubType, int timeTaken, int calls, int errors, boolean detailed,
                                PHPExitCallCustomMetricName category, int minTime, int maxTime,
                                List<CallerChainEntry> callerChain) throws MetricCreationException, MetricAggregationException;

    /** Records the calls of an exit point whose backend is not resolved yet. */
    void reportUnresolvedExitCall(BusinessTransaction2 transaction, ExitCallInfo exitCall,
                                  TransactionExitPointType exitPointType, String exitPointSubType, int timeTaken,
                                  int calls, int errors, boolean detailed, PHPExitCallCustomMetricName category,
                                  int minTime, int maxTime, boolean masked) throws MetricCreationException, MetricAggregationException;
}
