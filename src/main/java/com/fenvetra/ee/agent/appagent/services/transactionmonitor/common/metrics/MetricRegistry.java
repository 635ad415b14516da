/*
 * Builds information point metrics from PerformanceCounterKey and obtains their aggregators from
 * the injected metric factory. It remembers every aggregator it hands out, so reset can clear them
 * all together. The per information point getters name calls per minute, average response time and
 * errors per minute. The register methods call the getters only to create and record aggregators
 * before the first value arrives. Factory failures come out as checked exceptions from
 * createAggregator and as IllegalStateException everywhere else.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.InfoPointConfig;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCreationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricFactory;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.InfoPointMetricDefinition;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The metrics of the information points (calls, response time and errors of each, and their custom metrics), with
 * their aggregators taken from the metric factory.
 */
public class MetricRegistry {

    private final MetricFactory factory;
    /**
     * Holds what this registry handed out, keyed by metric; a later aggregator for the same metric
     * replaces the earlier entry.
     */
    private final ConcurrentHashMap<MetricData, MetricAggregator> aggregators = new ConcurrentHashMap<MetricData, MetricAggregator>();

    public MetricRegistry(MetricFactory factory) {
        this.factory = factory;
    }

    /** Starts a new interval: the aggregators handed out drop what they kept. */
    public void reset() {
        // Only aggregators obtained through this registry are reset. The map itself is kept, so
        // the same aggregators stay known for the next interval.
        for (MetricAggregator aggregator : aggregators.values()) {
            aggregator.reset();
        }
    }

    public MetricData getCallsPerMinuteMetric(String infoPoint) {
        // A new key and metric are built on every call; nothing is cached here.
        return new PerformanceCounterKey(InfoPointPerformanceCounterType.CALLS_PER_MIN, infoPoint).getMetric();
    }

    public MetricData getAverageResponseTimeMetric(String infoPoint) {
        return new PerformanceCounterKey(InfoPointPerformanceCounterType.AVERAGE_RESPONSE_TIME, infoPoint).getMetric();
    }

    public MetricData getErrorsPerMinuteMetric(String infoPoint) {
        return new PerformanceCounterKey(InfoPointPerformanceCounterType.ERRORS_PER_MIN, infoPoint).getMetric();
    }

    public MetricAggregator getCallsPerMinuteAggregator(String infoPoint) {
        return aggregator(getCallsPerMinuteMetric(infoPoint));
    }

    public MetricAggregator getAverageResponseTimeAggregator(String infoPoint) {
        return aggregator(getAverageResponseTimeMetric(infoPoint));
    }

    public MetricAggregator getErrorsPerMinuteAggregator(String infoPoint) {
        return aggregator(getErrorsPerMinuteMetric(infoPoint));
    }

    public MetricAggregator createAggregator(PerformanceCounterKey key) throws MetricCreationException, MetricAggregationException {
        MetricData metric = key.getMetric();
        // Unlike the private aggregator method, factory failures propagate here as the checked
        // exceptions.
        MetricAggregator aggregator = factory.createAggregator(metric);
        aggregators.put(metric, aggregator);
        return aggregator;
    }

    /** Makes the custom metric of an information point known: averaged ones as times, the others as counts. */
    public void registerDefinition(InfoPointMetricDefinition definition, String infoPoint) {
        // Only an AVERAGE time rollup maps to AVERAGE_RESPONSE_TIME; any other rollup, including
        // null, is treated as CALLS_PER_MIN.
        InfoPointPerformanceCounterType counterType = definition.getMetricTimeRollupType() == MetricTimeRollupType.AVERAGE
                ? InfoPointPerformanceCounterType.AVERAGE_RESPONSE_TIME : InfoPointPerformanceCounterType.CALLS_PER_MIN;
        // The key takes the definition's name and the information point, and the returned
        // aggregator is dropped because only the map entry matters.
        aggregator(new PerformanceCounterKey(counterType, definition.getName(), infoPoint).getMetric());
    }

    /** Makes the calls, response time and errors metrics of an information point known. */
    public void registerTransaction(InfoPointConfig ipp) {
        // The three calls create the information point's calls, response time and errors
        // aggregators, all keyed by the same information point name.
        getCallsPerMinuteAggregator(ipp.getName());
        getAverageResponseTimeAggregator(ipp.getName());
        getErrorsPerMinuteAggregator(ipp.getName());
    }

    private MetricAggregator aggregator(MetricData metric) {
        try {
            // Every call goes to the factory again, and whatever it returns replaces the map entry
            // for the metric.
            MetricAggregator aggregator = factory.createAggregator(metric);
            aggregators.put(metric, aggregator);
            return aggregator;
        } catch (MetricCreationException e) {
            // Both checked failures are rethrown unchecked with the metric's text as the message,
            // so the getters and register methods need no throws clause.
            throw new IllegalStateException(String.valueOf(metric), e);
        } catch (MetricAggregationException e) {
            throw new IllegalStateException(String.valueOf(metric), e);
        }
    }
}
