/*
 * Single-method interface that takes one long value per report.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

/**
 * A metric that values are reported to.
 */
public interface Metric {

    void report(long value);
}
