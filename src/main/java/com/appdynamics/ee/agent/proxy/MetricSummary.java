/*
 * Plain mutable holder with package access, read and written directly by callers and not
 * synchronised.
 */
package com.appdynamics.ee.agent.proxy;

/**
 * Call count and total time of one health metric.
 */
class MetricSummary {
    int metricOrdinal;
    long totalTime;
    long count;
}
