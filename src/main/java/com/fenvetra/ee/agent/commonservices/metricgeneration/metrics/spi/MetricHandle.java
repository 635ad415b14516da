/*
 * Single-method interface that takes one long value per report.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

/**
 * A registered metric that values are reported to.
 */
public interface MetricHandle {

    void report(long value);
}
