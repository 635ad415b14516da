/*
 * Turns an information point counter into a metric under the given name, choosing the aggregation
 * from the counter type and leaving the rollup settings null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricData;

/** Makes the metric of an information point counter: calls and errors are summed, times averaged. */
final class InfoPointMetricFactory {

    private InfoPointMetricFactory() {
    }

    static MetricData createMetric(String name, InfoPointPerformanceCounterType counterType) {
        // The four count counters are summed. AVERAGE_RESPONSE_TIME and AVERAGE_CPU_USED fall
        // through to AVERAGE, as a null counter type would too.
        boolean sum = counterType == InfoPointPerformanceCounterType.CALLS_PER_MIN
                || counterType == InfoPointPerformanceCounterType.ERRORS_PER_MIN
                || counterType == InfoPointPerformanceCounterType.NUMBER_OF_CALLS
                || counterType == InfoPointPerformanceCounterType.NUMBER_OF_ERRORS;
        return new MetricData(name, sum ? MetricAggregatorType.SUM : MetricAggregatorType.AVERAGE, null, null, null);
    }
}
