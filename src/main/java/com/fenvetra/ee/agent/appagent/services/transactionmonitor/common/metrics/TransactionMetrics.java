/*
 * Declares the metrics one business transaction exposes: whether it has been set up, setup from a
 * caller chain, and getters for the aggregators of response size, normal, slow, very slow and
 * stalled calls, abandons and hotspots, plus the stall configuration and call count.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;

import java.util.List;

/** The metrics of one business transaction: its thresholds' source plus the stall, abandon and size counters. */
public interface TransactionMetrics extends ThresholdSource {

    boolean isInitialized();

    /** Creates the aggregators for the callers of the transaction. */
    void initialize(List<CallerChainEntry> callerChain);

    MetricAggregator getResponseSizeAggregator(List<CallerChainEntry> callerChain);

    MetricAggregator getNormalResponseAggregator();

    MetricAggregator getSlowCountAggregator();

    MetricAggregator getVerySlowCountAggregator();

    MetricAggregator getStallCountAggregator();

    MetricAggregator getStallCounter();

    MetricAggregator getAbandonedCounter();

    StallConfiguration getStallConfiguration();

    /**
     * A long, so the total does not wrap at the int limit.
     */
    long getCallCount();

    /** The average response time of the last minute, in milliseconds. */
    int getAverageResponseTime();

    /** The time of the transaction's calls in its hotspot methods. */
    MetricAggregator getHotspotMetric();

    /**
     * Paired with getHotspotMetric, which holds the time spent in hotspot methods rather than a
     * count.
     */
    MetricAggregator getHotspotCountMetric();
}
