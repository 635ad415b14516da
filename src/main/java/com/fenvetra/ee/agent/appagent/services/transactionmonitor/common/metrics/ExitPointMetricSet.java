/*
 * Groups the aggregators of one exit point: response time, an optional nanosecond time, calls and
 * errors, plus an optional group of six socket aggregators. Exit point type sets carry a callback
 * that can make aggregators again. Exit call sets carry a collector that names the metrics when
 * report registers them with a factory. reset clears every aggregator present and skips nulls; the
 * read accessors come in two naming styles that return the same fields.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricFactory;

/** The metrics of one exit point: response time (plain and detailed), calls and errors. */
public class ExitPointMetricSet {

    private final MetricAggregator timeMetric;
    /**
     * Volatile because it can be set after construction through setNanosAggregator, so other
     * threads reading or resetting the set see the new aggregator.
     */
    private volatile MetricAggregator detailedTimeMetric;
    private final MetricAggregator countMetric;
    private final MetricAggregator errorMetric;

    public ExitPointMetricSet(MetricAggregator timeMetric, MetricAggregator detailedTimeMetric,
                              MetricAggregator countMetric, MetricAggregator errorMetric) {
        this.timeMetric = timeMetric;
        this.detailedTimeMetric = detailedTimeMetric;
        this.countMetric = countMetric;
        this.errorMetric = errorMetric;
    }

    /**
     * Only the constructor taking a callback sets this; on every other set getCallback returns
     * null.
     */
    private ExitPointCallback callback;

    /** The response time, call and error metrics of an exit point type, and how to make them again. */
    ExitPointMetricSet(MetricAggregator responseTimeMetric, MetricAggregator callsMetric, MetricAggregator errorsMetric,
                       ExitPointCallback callback) {
        // These sets start with no nanosecond time aggregator; one can be attached later.
        this(responseTimeMetric, null, callsMetric, errorsMetric);
        this.callback = callback;
    }

    public MetricAggregator responseTimeAggregator() {
        return timeMetric;
    }

    public MetricAggregator callsAggregator() {
        return countMetric;
    }

    public MetricAggregator errorsAggregator() {
        return errorMetric;
    }

    /** Clears the values the aggregators gathered; the generator they came from keeps them registered. */
    public void reset(com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricGenerator generator) {
        // The array is rebuilt on each call, and null slots, such as a missing nanosecond time
        // metric, are skipped rather than reset.
        for (MetricAggregator aggregator : new MetricAggregator[] {timeMetric, detailedTimeMetric, countMetric, errorMetric}) {
            if (aggregator != null) {
                aggregator.reset();
            }
        }
        // The field is read once into a local, so a concurrent setAggregators cannot swap the
        // array partway through the loop.
        MetricAggregator[] socket = socketMetrics;
        if (socket != null) {
            for (MetricAggregator aggregator : socket) {
                if (aggregator != null) {
                    aggregator.reset();
                }
            }
        }
    }

    /** The socket metrics of the exit point: reads (count, time, bytes), then writes (count, time, bytes). */
    private volatile MetricAggregator[] socketMetrics;

    void setAggregators(MetricAggregator readCount, MetricAggregator readTime, MetricAggregator readBytes,
                        MetricAggregator writeCount, MetricAggregator writeTime, MetricAggregator writeBytes) {
        // Replaces any earlier socket group as a whole, and the order of the arguments fixes each
        // aggregator's slot.
        this.socketMetrics = new MetricAggregator[] {readCount, readTime, readBytes, writeCount, writeTime, writeBytes};
    }

    /**
     * Only exit call sets have a collector; without one, report does nothing.
     */
    private ExitCallCollector collector;

    /** The response time, call and error metrics of an exit call, and what names them when they are reported. */
    ExitPointMetricSet(MetricAggregator responseTimeMetric, MetricAggregator callsMetric, MetricAggregator errorsMetric,
                       ExitCallCollector collector) {
        this(responseTimeMetric, null, callsMetric, errorsMetric);
        this.collector = collector;
    }

    public MetricAggregator getNanosAggregator() {
        return detailedTimeMetric;
    }

    /** Adds the response time in nanoseconds, which only the exit calls that ask for it have. */
    public void setNanosAggregator(MetricAggregator aggregator) {
        this.detailedTimeMetric = aggregator;
    }

    /** Hands the aggregators of an exit call's set to the factory, under the metrics the collector names. */
    void report(MetricFactory factory) {
        // Sets made without a collector have no names for their metrics, so nothing is registered.
        if (collector == null) {
            return;
        }
        register(factory, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME, timeMetric);
        // When no nanosecond aggregator was attached, register skips this counter, so only the
        // other three metrics are registered.
        register(factory, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME_IN_NANOS, detailedTimeMetric);
        register(factory, BTPerformanceCounterType.CALLS_PER_MIN, countMetric);
        register(factory, BTPerformanceCounterType.ERRORS_PER_MIN, errorMetric);
    }

    private void register(MetricFactory factory, BTPerformanceCounterType counterType, MetricAggregator aggregator) {
        if (aggregator != null) {
            // The metric is named afresh at each report through the collector. With a
            // ContextMetricFactory this overwrites any aggregator already held for that metric.
            factory.registerAggregator(collector.metricFor(counterType), aggregator);
        }
    }

    ExitPointCallback getCallback() {
        return callback;
    }

    public MetricAggregator getTimeMetric() {
        return timeMetric;
    }

    public MetricAggregator getDetailedTimeMetric() {
        return detailedTimeMetric;
    }

    public MetricAggregator getCountMetric() {
        return countMetric;
    }

    public MetricAggregator getErrorMetric() {
        return errorMetric;
    }
}
