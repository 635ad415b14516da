/*
 * Every value-taking default method funnels into onSample, so an implementation only has to write
 * onSample and the other abstract methods. The batched-timing forms first pass the range to
 * setRange and then take one sample. getSum reads the sum of the current raw value, so it reflects
 * whatever getRawMetricValue builds at that moment.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;

/**
 * Combines the values reported for one metric within a reporting interval.
 * The callers report values under several names ({@link #add}, {@link #report}, {@link #aggregate},
 * {@link #addValue}, {@link #record}); all of them take one sample.
 */
public interface MetricAggregator {

    RawMetricValue getRawMetricValue();

    boolean isReady();

    /**
     * The flag is passed on as given; only the two-argument add and record can set it, and every
     * other form sends false.
     */
    void onSample(long sample, boolean flag);

    void onTick(long time);

    long getCount();

    void flush();

    void reset();

    void setListener(CorrelationInterceptor listener);

    void setInterval(long interval);

    void setRange(long min, long max, long dev, long avg);

    MetricAggregatorType getAggregatorType();

    default void add(long value) {
        onSample(value, false);
    }

    default void add(long value, boolean flag) {
        onSample(value, flag);
    }

    default void record(long value, boolean flag) {
        onSample(value, flag);
    }

    default void addCount(long count) {
        onSample(count, false);
    }

    /** Takes the timings of several calls at once (their total, count, shortest and longest) as their average. */
    default void addTimings(long total, long count, long min, long max) {
        // A count of zero or less is dropped, which also keeps the division from failing. For
        // example, total 1000, count 3, min 100 and max 600 gives setRange(100, 600, 0, 333) and
        // one sample of 333; the remainder is lost to integer division.
        if (count > 0) {
            setRange(min, max, 0L, total / count);
            onSample(total / count, false);
        }
    }

    default void add(long total, long count, long min, long max) {
        addTimings(total, count, min, max);
    }

    default void report(long value) {
        onSample(value, false);
    }

    default void aggregate(long value) {
        onSample(value, false);
    }

    default void addValue(long value) {
        onSample(value, false);
    }

    default void record(long value) {
        onSample(value, false);
    }

    default long getSum() {
        return getRawMetricValue().getSum();
    }
}
