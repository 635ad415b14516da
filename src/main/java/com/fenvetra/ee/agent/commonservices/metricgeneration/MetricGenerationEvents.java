/*
 * Holds the one event value that observers receive after each generation pass.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration;

/**
 * What the metric generation service tells its observers.
 */
public enum MetricGenerationEvents {
    GENERATION_COMPLETE
}
