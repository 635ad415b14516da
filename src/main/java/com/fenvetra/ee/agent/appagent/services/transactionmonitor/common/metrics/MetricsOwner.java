/*
 * Builds and caches, per counter type, the aggregators of the current node's counters, creating
 * each through the metric factory on first read and applying the configured interval. Changing the
 * node id through update drops the cache, so the next reads build aggregators for the new node.
 * The count getters read these aggregators and fall back to zero when one cannot be made. Exit
 * call requests are turned into aggregators through the same factory path.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCreationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricFactory;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The metrics a kernel creates for a business transaction: the aggregators of the node's counters, made by the metric
 * factory (with the given interval, if any) under the counter names of {@link CounterMetricKey}. It keeps no SLA, so
 * every call counts as normal.
 */
public class MetricsOwner implements ThresholdSource {

    private static final Logger logger = Logger.getLogger(MetricsOwner.class);

    private final MetricFactory metricFactory;
    /**
     * At zero, the factory's aggregator keeps whatever interval it came with; only a positive
     * value is applied.
     */
    private final long granularity;
    /**
     * Holds only successful creations, so a type whose creation failed is tried again on its next
     * read.
     */
    private final Map<BTPerformanceCounterType, MetricAggregator> aggregators =
            new ConcurrentHashMap<BTPerformanceCounterType, MetricAggregator>();
    /**
     * Volatile so that a node id set by update is seen by readers on other threads; it starts at
     * 0.
     */
    private volatile long nodeId;

    public MetricsOwner(MetricFactory metricFactory) {
        this(metricFactory, 0L);
    }

    public MetricsOwner(MetricFactory metricFactory, long granularity) {
        this.metricFactory = metricFactory;
        this.granularity = granularity;
    }

    MetricAggregator createAggregator(MetricData metric) throws MetricCreationException, MetricAggregationException {
        MetricAggregator aggregator = metricFactory.createAggregator(metric);
        if (granularity > 0L) {
            aggregator.setInterval(granularity);
        }
        return aggregator;
    }

    public MetricAggregator aggregate(MetricRequest request) throws MetricCreationException, MetricAggregationException {
        // The request is named by toMetric and goes through the same factory and interval path as
        // the node counters, but it is not cached here.
        return createAggregator(request.toMetric());
    }

    private MetricAggregator aggregator(BTPerformanceCounterType type) {
        MetricAggregator aggregator = aggregators.get(type);
        if (aggregator == null) {
            try {
                // Failures are logged and null is returned rather than thrown, so getters such as
                // getTimeAggregator may return null.
                aggregator = createAggregator(new CounterMetricKey(nodeId, type).toMetric());
                aggregators.put(type, aggregator);
            } catch (MetricCreationException e) {
                logger.warn("Could not create the " + type + " metric of node " + nodeId, e);
            } catch (MetricAggregationException e) {
                logger.warn("Could not aggregate the " + type + " metric of node " + nodeId, e);
            }
        }
        return aggregator;
    }

    private long count(BTPerformanceCounterType type) {
        MetricAggregator aggregator = aggregator(type);
        // A missing aggregator counts as 0 calls.
        return aggregator == null ? 0L : aggregator.getCount();
    }

    public boolean isEnabled() {
        // Enabled exactly when the response time aggregator can be made for the current node.
        return getAggregate() != null;
    }

    public void update(long nodeId) {
        // Calling again with the same id keeps the cache. A new id empties it, so aggregators
        // built for the old node are not reused.
        if (this.nodeId != nodeId) {
            this.nodeId = nodeId;
            aggregators.clear();
        }
    }

    public MetricAggregator getCountAggregator() {
        return aggregator(BTPerformanceCounterType.CALLS_PER_MIN);
    }

    public MetricAggregator getTimeAggregator() {
        return aggregator(BTPerformanceCounterType.AVERAGE_RESPONSE_TIME);
    }

    public MetricAggregator getCallCountAggregator() {
        return getCountAggregator();
    }

    public MetricAggregator getResponseTimeAggregator() {
        return getTimeAggregator();
    }

    public MetricAggregator getAggregate() {
        return getTimeAggregator();
    }

    public SLA getSlaThresholds() {
        // With no thresholds, no call is ranked slow: getNormalCount equals the total and both
        // slow counts stay 0.
        return null;
    }

    public long getTotalCallCount() {
        return count(BTPerformanceCounterType.CALLS_PER_MIN);
    }

    public long getNormalCount() {
        return getTotalCallCount();
    }

    public long getSlowCount() {
        return 0L;
    }

    public long getVerySlowCount() {
        return 0L;
    }

    public long getErrorCount() {
        return count(BTPerformanceCounterType.ERRORS_PER_MIN);
    }
}
