/*
 * Tells how gaps in a counter metric are treated: as a regular counter or as a rate counter.
 */
package com.fenvetra.ee.controller.api.constants;

public enum MetricHoleHandlingType {
    REGULAR_COUNTER, RATE_COUNTER;
}
