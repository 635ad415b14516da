/*
 * Validates and copies the requested percentiles, then exposes each one as a PercentileValue whose
 * readings come back to this object. Subclasses supply the sampling, the estimate, the count and
 * the clearing.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * Holds the percentiles to estimate (fractions between 0 and 1) and one metric aggregator per percentile.
 */
abstract class BasePercentileAggregator implements PercentileAggregator {

    protected final float[] percentiles;

    protected final AgentLogger logger;

    private final MetricAggregator[] aggregators;

    BasePercentileAggregator(float[] percentiles, AgentLogger logger) {
        // Every percentile is checked before anything is stored, so one value such as 1.5 throws
        // and no aggregator is built.
        for (float p : percentiles) {
            if (p < 0f || p > 1f) {
                throw new IllegalArgumentException("Percentile out of range 0..1: " + p);
            }
        }
        // Cloned so that later changes to the caller's array cannot move the percentiles being
        // estimated.
        this.percentiles = percentiles.clone();
        this.logger = logger;
        this.aggregators = new MetricAggregator[percentiles.length];
        for (int i = 0; i < percentiles.length; i++) {
            aggregators[i] = new PercentileValue(this, i);
        }
    }

    /**
     * The index follows the caller's original order of percentiles; an index outside it throws
     * ArrayIndexOutOfBoundsException.
     */
    public MetricAggregator getAggregator(int index) {
        return aggregators[index];
    }

    /**
     * @return the current estimate of the percentile at the index, 0 before any sample
     */
    abstract long estimate(int index);

    abstract long getSampleCount();

    /**
     * Forgets the samples, at the start of a reporting interval.
     */
    abstract void clear();
}
