/*
 * Chooses how a metric's values combine over time: averaged, summed or taking the current value.
 */
package com.fenvetra.ee.controller.api.constants;

public enum MetricTimeRollupType {
    AVERAGE, SUM, CURRENT;
}
