/*
 * Holds two int limits, with several setters writing each field under different names.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A pair of limits given to bindings: slow and error thresholds, or batch size and flush interval.
 */
public class ThresholdSettings {

    private int slowThreshold;
    private int errorThreshold;

    public ThresholdSettings(int slowThreshold, int errorThreshold) {
        this.slowThreshold = slowThreshold;
        this.errorThreshold = errorThreshold;
    }

    public void setSlowThreshold(int slowThreshold) {
        this.slowThreshold = slowThreshold;
    }

    /**
     * Writes the same field as setErrorThreshold, so whichever of the two runs last wins.
     */
    public void setVerySlowThreshold(int verySlowThreshold) {
        this.errorThreshold = verySlowThreshold;
    }
    public void setErrorThreshold(int errorThreshold) {
        this.errorThreshold = errorThreshold;
    }

    /**
     * Batch size shares the slow threshold's field, and flush interval shares the error
     * threshold's field, so using the object for one pair overwrites the other pair.
     */
    public void setMaxBatchSize(int maxBatchSize) {
        this.slowThreshold = maxBatchSize;
    }

    public void setFlushInterval(int flushInterval) {
        this.errorThreshold = flushInterval;
    }
}
