/*
 * Caches one ContextMetricAggregator per metric in a concurrent map and keeps all of them in step
 * with a shared enabled flag. Aggregators come either from descriptors, through getOrCreate or
 * submit, or from the fixed Counter list. Each Counter constant's name becomes the metric name,
 * and its counter type picks sum or average through MetricFactory. Every getter goes through
 * aggregatorFor, so repeated calls return the same instance, and disable silences every aggregator
 * made before or after it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCreationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricData;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The counters of the diagnostic metrics: a fixed set about the sampled transactions and threads, and the metrics
 * made by descriptor. All hand their samples on to the kernel's metric side while enabled.
 */
class MetricCounters {

    /** The fixed counters; counts are summed, times and sizes averaged. */
    private enum Counter {
        /**
         * The counter type only chooses the aggregation: CALLS_PER_MIN constants become summed
         * metrics and AVERAGE_RESPONSE_TIME constants become averaged ones. For example, SAMPLES
         * is summed and RESPONSE_TIME is averaged.
         */
        SAMPLES(BTPerformanceCounterType.CALLS_PER_MIN),
        RESPONSE_TIME(BTPerformanceCounterType.AVERAGE_RESPONSE_TIME),
        STALLS(BTPerformanceCounterType.CALLS_PER_MIN),
        STALL_TIME(BTPerformanceCounterType.AVERAGE_RESPONSE_TIME),
        WAITS(BTPerformanceCounterType.CALLS_PER_MIN),
        WAIT_TIME(BTPerformanceCounterType.AVERAGE_RESPONSE_TIME),
        RUNS(BTPerformanceCounterType.CALLS_PER_MIN),
        RUN_TIME(BTPerformanceCounterType.AVERAGE_RESPONSE_TIME),
        SAMPLE_COUNT(BTPerformanceCounterType.AVERAGE_RESPONSE_TIME),
        OCCURRENCES(BTPerformanceCounterType.CALLS_PER_MIN),
        LOAD(BTPerformanceCounterType.CALLS_PER_MIN),
        QUEUE(BTPerformanceCounterType.CALLS_PER_MIN),
        POOL(BTPerformanceCounterType.CALLS_PER_MIN),
        PENDING(BTPerformanceCounterType.CALLS_PER_MIN),
        LONG_VALUE(BTPerformanceCounterType.AVERAGE_RESPONSE_TIME),
        FLUSHES(BTPerformanceCounterType.CALLS_PER_MIN),
        QUEUE_SAMPLE(BTPerformanceCounterType.AVERAGE_RESPONSE_TIME),
        ACTIVE_THREADS(BTPerformanceCounterType.AVERAGE_RESPONSE_TIME),
        IDLE_THREADS(BTPerformanceCounterType.AVERAGE_RESPONSE_TIME),
        WAITING_THREADS(BTPerformanceCounterType.AVERAGE_RESPONSE_TIME);

        final BTPerformanceCounterType counterType;

        Counter(BTPerformanceCounterType counterType) {
            this.counterType = counterType;
        }
    }

    private final AgentContext context;
    /**
     * Keyed by the metric data itself, so lookups depend on MetricData equality, and equal metrics
     * from different descriptors share one aggregator.
     */
    private final ConcurrentHashMap<MetricData, ContextMetricAggregator> aggregators = new ConcurrentHashMap<MetricData, ContextMetricAggregator>();
    /**
     * Read by aggregatorFor, so an aggregator created while the counters are disabled also starts
     * disabled.
     */
    private volatile boolean enabled = true;

    MetricCounters(AgentContext context) {
        this.context = context;
    }

    void enable() {
        setEnabled(true);
    }

    void disable() {
        setEnabled(false);
    }

    private void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Each aggregator already handed out is switched as well, so enable and disable also reach
        // counters obtained earlier.
        for (ContextMetricAggregator aggregator : aggregators.values()) {
            aggregator.setEnabled(enabled);
        }
    }

    MetricAggregator getOrCreate(MetricDescriptor descriptor) throws MetricCreationException, MetricAggregationException {
        MetricData data = descriptor.toMetric();
        // A descriptor that yields no metric becomes a MetricCreationException naming the
        // descriptor; ConcurrentHashMap does not accept a null key.
        if (data == null) {
            throw new MetricCreationException(String.valueOf(descriptor));
        }
        return aggregatorFor(data);
    }

    /** Makes the metric of the descriptor known, before any value is reported to it. */
    void submit(MetricDescriptor descriptor) {
        // Unlike getOrCreate there is no null check here, so a null metric fails in the map lookup
        // with a NullPointerException.
        aggregatorFor(descriptor.toMetric());
    }

    private MetricAggregator aggregatorFor(MetricData data) {
        ContextMetricAggregator aggregator = aggregators.get(data);
        if (aggregator == null) {
            aggregator = new ContextMetricAggregator(context, data);
            // The flag is set before putIfAbsent publishes the aggregator, so no other thread can
            // obtain it in the wrong state.
            aggregator.setEnabled(enabled);
            ContextMetricAggregator known = aggregators.putIfAbsent(data, aggregator);
            // Another thread won the race, so its aggregator is returned and this one is dropped;
            // each metric keeps exactly one aggregator.
            if (known != null) {
                aggregator = known;
            }
        }
        return aggregator;
    }

    private MetricAggregator counter(Counter counter) {
        // A new definition is built on each call and matched through the map. For example, two
        // calls to getStallCounter return the same aggregator for the summed metric STALLS.
        return aggregatorFor(MetricFactory.create(counter.name(), counter.counterType));
    }

    MetricAggregator getSampleCounter() {
        return counter(Counter.SAMPLES);
    }

    MetricAggregator getResponseTimeCounter() {
        return counter(Counter.RESPONSE_TIME);
    }

    MetricAggregator getStallCounter() {
        return counter(Counter.STALLS);
    }

    MetricAggregator getStallTimeCounter() {
        return counter(Counter.STALL_TIME);
    }

    MetricAggregator getWaitCounter() {
        return counter(Counter.WAITS);
    }

    MetricAggregator getWaitTimeCounter() {
        return counter(Counter.WAIT_TIME);
    }

    MetricAggregator getRunCounter() {
        return counter(Counter.RUNS);
    }

    MetricAggregator getRunTimeCounter() {
        return counter(Counter.RUN_TIME);
    }

    MetricAggregator getSampleCountCounter() {
        return counter(Counter.SAMPLE_COUNT);
    }

    MetricAggregator getOccurrenceCounter() {
        return counter(Counter.OCCURRENCES);
    }

    MetricAggregator getLoadCounter() {
        return counter(Counter.LOAD);
    }

    MetricAggregator getQueueCounter() {
        return counter(Counter.QUEUE);
    }

    MetricAggregator getPoolCounter() {
        return counter(Counter.POOL);
    }

    MetricAggregator getPendingCounter() {
        return counter(Counter.PENDING);
    }

    MetricAggregator getLongValueCounter() {
        return counter(Counter.LONG_VALUE);
    }

    MetricAggregator getFlushCounter() {
        return counter(Counter.FLUSHES);
    }

    MetricAggregator getQueueSampleCounter() {
        return counter(Counter.QUEUE_SAMPLE);
    }

    MetricAggregator getActiveThreadCounter() {
        return counter(Counter.ACTIVE_THREADS);
    }

    MetricAggregator getIdleThreadCounter() {
        return counter(Counter.IDLE_THREADS);
    }

    MetricAggregator getWaitingThreadCounter() {
        return counter(Counter.WAITING_THREADS);
    }
}
