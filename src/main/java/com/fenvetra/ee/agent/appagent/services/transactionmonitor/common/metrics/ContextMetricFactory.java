/*
 * Maps each metric to one aggregator in a concurrent map. ContextMetricAggregators are created on
 * demand, and callers that race end up sharing the same instance. getAggregator only looks up and
 * fails for unknown metrics, while registerAggregator replaces an entry outright.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricNotFoundException;

import java.util.concurrent.ConcurrentHashMap;

/** Keeps one aggregator per metric, each handing its samples on to the kernel's metric side. */
public class ContextMetricFactory implements MetricFactory {

    private final AgentContext context;
    private final ConcurrentHashMap<MetricData, MetricAggregator> aggregators = new ConcurrentHashMap<MetricData, MetricAggregator>();

    public ContextMetricFactory(AgentContext context) {
        this.context = context;
    }

    public MetricAggregator createAggregator(MetricData metric) {
        MetricAggregator aggregator = aggregators.get(metric);
        // When two threads race, a fresh aggregator may be built and then dropped; create decides
        // which one is kept.
        return aggregator != null ? aggregator : create(metric, new ContextMetricAggregator(context, metric));
    }

    public MetricAggregator getAggregator(MetricData metric) throws MetricNotFoundException {
        MetricAggregator aggregator = aggregators.get(metric);
        if (aggregator == null) {
            throw new MetricNotFoundException(String.valueOf(metric));
        }
        return aggregator;
    }

    public MetricAggregator create(MetricData metric, MetricAggregator aggregator) {
        // putIfAbsent keeps the first aggregator registered for a metric, so a later caller gets
        // the existing one back instead of its own.
        MetricAggregator known = aggregators.putIfAbsent(metric, aggregator);
        return known != null ? known : aggregator;
    }

    public void registerAggregator(MetricData metric, MetricAggregator aggregator) {
        // Unlike create, this overwrites any aggregator already held for the metric.
        aggregators.put(metric, aggregator);
    }

    public void unregisterAggregator(MetricData metric) {
        aggregators.remove(metric);
    }

    public void remove(MetricData metric) {
        aggregators.remove(metric);
    }
}
