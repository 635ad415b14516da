/*
 * Holds the percentile values to compute, as floats; null on a new instance.
 */
package com.fenvetra.ee.controller.api.dto;

public class PercentileConfiguration {
    private float[] percentileValues;

    public float[] getPercentileValues() {
        return percentileValues;
    }

}
