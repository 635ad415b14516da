/*
 * Keeps one metric's running count, sum, minimum, maximum and last sample under the object lock.
 * Every accepted sample is forwarded to the agent context with the metric's aggregation and rollup
 * types. Readers take a snapshot through getRawMetricValue, and reset or flush starts a new
 * interval. The tick, listener and interval calls do nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.CorrelationInterceptor;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricData;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;

/**
 * The aggregator of one metric: hands each sample on to the kernel's metric side under the metric's name, and keeps
 * the count, sum, extremes and last value since the last reset.
 */
class ContextMetricAggregator implements MetricAggregator {

    private final AgentContext context;
    private final MetricData metric;
    private long count;
    private long sum;
    /**
     * Min and max start at the opposite extremes so that the first sample replaces both; reset
     * restores these same starting values.
     */
    private long min = Long.MAX_VALUE;
    private long max = Long.MIN_VALUE;
    private long last;
    /**
     * Volatile so that onSample sees a disable made on another thread without taking the lock.
     */
    private volatile boolean enabled = true;

    ContextMetricAggregator(AgentContext context, MetricData metric) {
        this.context = context;
        this.metric = metric;
    }

    public synchronized RawMetricValue getRawMetricValue() {
        // With no samples the starting extremes would leak out as min and max, so an all-zero
        // value is returned instead. For example, after samples 5 and 9 the value is last 9, count
        // 2, min 5, max 9 and sum 14.
        return count == 0 ? new RawMetricValue(0L, 0L, 0L, 0L, 0L) : new RawMetricValue(last, count, min, max, sum);
    }

    public synchronized boolean isReady() {
        return count > 0;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void onSample(long sample, boolean flag) {
        if (!enabled) {
            return;
        }
        // The fields are updated together under the lock, so a concurrent snapshot or reset never
        // sees half of a sample.
        synchronized (this) {
            count++;
            sum += sample;
            last = sample;
            min = Math.min(min, sample);
            max = Math.max(max, sample);
        }
        // Reporting happens outside the lock, so the context call does not hold up readers; a
        // disabled aggregator neither counts nor reports.
        context.reportMetric(metric.getName(), sample, metric.getAggregatorType(), metric.getTimeRollupType(),
                metric.getClusterRollupType());
    }

    public void onTick(long time) {
    }

    public synchronized long getCount() {
        return count;
    }

    public void flush() {
        reset();
    }

    public synchronized void reset() {
        count = 0L;
        sum = 0L;
        last = 0L;
        min = Long.MAX_VALUE;
        max = Long.MIN_VALUE;
    }

    public void setListener(CorrelationInterceptor listener) {
    }

    public void setInterval(long interval) {
    }

    /**
     * This only widens the kept extremes and never narrows them, and dev and avg are ignored. The
     * count is unchanged, so a setRange call on its own still leaves getRawMetricValue returning
     * zeros.
     */
    public synchronized void setRange(long min, long max, long dev, long avg) {
        this.min = Math.min(this.min, min);
        this.max = Math.max(this.max, max);
    }

    public MetricAggregatorType getAggregatorType() {
        return metric.getAggregatorType();
    }
}
