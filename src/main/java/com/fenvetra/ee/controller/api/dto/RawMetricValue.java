/*
 * Immutable bundle of five long figures for a metric: value, count, min, max and sum. The
 * constructor sets them once, and they are exposed only through getters.
 */
package com.fenvetra.ee.controller.api.dto;

public class RawMetricValue {
    private long value;
    private long count;
    private long min;
    private long max;
    private long sum;

    /**
     * Arguments are stored as given, and nothing checks that min is at most max.
     */
    public RawMetricValue(long value, long count, long min, long max, long sum) {
        this.value = value;
        this.count = count;
        this.min = min;
        this.max = max;
        this.sum = sum;
    }

    public long getValue() {
        return value;
    }

    public long getCount() {
        return count;
    }

    public long getMin() {
        return min;
    }

    public long getMax() {
        return max;
    }

    public long getSum() {
        return sum;
    }

}
