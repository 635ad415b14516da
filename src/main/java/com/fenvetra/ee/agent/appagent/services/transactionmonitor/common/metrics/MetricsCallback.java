/*
 * Declares the one step that fills an exit point's metric set with its aggregators, letting either
 * checked metric exception pass straight to the caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCreationException;

/** Gives the metric set of an exit point the aggregators of the metrics it names. */
interface MetricsCallback {

    void updateMetrics(ExitPointMetricSet metricSet) throws MetricCreationException, MetricAggregationException;
}
