/*
 * Lets one percentile of a shared BasePercentileAggregator act as a metric aggregator. All
 * PercentileValue instances of one owner share its samples, its count and its clearing.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.CorrelationInterceptor;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;

/**
 * The metric of one percentile: its value is the current estimate. Samples go to the percentile aggregator.
 */
class PercentileValue implements MetricAggregator {

    private final BasePercentileAggregator owner;

    private final int index;

    PercentileValue(BasePercentileAggregator owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    public RawMetricValue getRawMetricValue() {
        long value = owner.estimate(index);
        // Builds a raw value from the estimate alone, with 1 as the second argument, so each read
        // recomputes the estimate under the owner's lock.
        return new RawMetricValue(value, 1L, value, value, value);
    }

    public boolean isReady() {
        return owner.getSampleCount() > 0;
    }

    /**
     * The flag is ignored. Reporting the same value to two percentiles of one owner adds it twice
     * to their shared samples.
     */
    public void onSample(long sample, boolean flag) {
        owner.addSample(sample);
    }

    public void onTick(long time) {
    }

    public long getCount() {
        return owner.getSampleCount();
    }

    /**
     * Clears the owner, which wipes the samples behind every sibling percentile, not only this
     * one.
     */
    public void flush() {
        owner.clear();
    }

    public void reset() {
        owner.clear();
    }

    /**
     * Listener, interval and range are all ignored, so the setRange call in addTimings has no
     * effect here.
     */
    public void setListener(CorrelationInterceptor listener) {
    }

    public void setInterval(long interval) {
    }

    public void setRange(long min, long max, long dev, long avg) {
    }

    public MetricAggregatorType getAggregatorType() {
        return MetricAggregatorType.AVERAGE;
    }
}
