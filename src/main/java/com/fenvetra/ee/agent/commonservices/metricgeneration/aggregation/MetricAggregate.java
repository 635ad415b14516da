/*
 * Immutable holder of a sample count with its mean and spread; it computes nothing and only
 * returns the values its constructor was given.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

/**
 * Statistics of the values of a metric: how many, their mean and their spread.
 */
public class MetricAggregate {

    private final long sampleCount;

    private final float mean;

    private final float spread;

    public MetricAggregate(long sampleCount, float mean, float spread) {
        this.sampleCount = sampleCount;
        this.mean = mean;
        this.spread = spread;
    }

    public long getSampleCount() {
        return sampleCount;
    }

    public float getMean() {
        return mean;
    }

    public float getSpread() {
        return spread;
    }
}
