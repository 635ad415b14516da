/*
 * Records batches of exit calls reported by category. record asks the metric store for the exit
 * point's metric set, keyed by the category's enum name, the value, the exit point type and the
 * subtype. It then adds the call count, the total time with its extremes, and any errors to that
 * set's aggregators.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCreationException;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.PHPExitCallCustomMetricName;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * The exit call metrics of the agent's component by the category (read, write, ...) an agent of another language
 * gave the calls: their count, time and errors.
 */
public class ComponentExitCallMethodDataHolder {

    private final MetricStore store;

    public ComponentExitCallMethodDataHolder(MetricStore store) {
        this.store = store;
    }

    /** Records calls of the exit point; the time is the total of the calls. */
    public void record(String value, boolean masked, TransactionExitPointType exitPointType, String exitPointSubType,
                       int timeTaken, int calls, int errors, boolean detailed, PHPExitCallCustomMetricName category,
                       int minTime, int maxTime) throws MetricCreationException, MetricAggregationException {
        // The store is asked on every call, and the fifth argument is always null here.
        ExitPointMetricSet metrics = store.createExitPointMetric(category.name(), value, exitPointType,
                exitPointSubType, null, masked, detailed);
        metrics.getCountMetric().add(calls);
        // The time arrives as a total over the calls, together with their extremes. For example, 3
        // calls taking 10, 20 and 30 ms are passed as 60, 3, 10 and 30.
        metrics.getTimeMetric().add(timeTaken, calls, minTime, maxTime);
        // The error metric is touched only for a positive count, so zero or negative error counts
        // add nothing to it.
        if (errors > 0) {
            metrics.getErrorMetric().add(errors);
        }
    }
}
