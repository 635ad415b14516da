/*
 * Declares what a business transaction's thresholds are read from: node counter aggregators, call
 * counts by class, an SLA and exit call aggregators. Implementers supply the aggregators and
 * counts. The defaults derive the average, peak, count and total from the time aggregator's
 * current sample, and leave thread times, percentiles and stalls switched off.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCreationException;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;

/**
 * The metrics of a business transaction that its thresholds and snapshot decisions are taken from: the aggregators
 * its calls are recorded into and the counts of the current interval.
 */
public interface ThresholdSource {

    boolean isEnabled();

    /** Takes the current node's identity before the count and time aggregators are read. */
    void update(long nodeId);

    MetricAggregator getCountAggregator();

    MetricAggregator getTimeAggregator();

    MetricAggregator getCallCountAggregator();

    MetricAggregator getResponseTimeAggregator();

    /* The thread times have no counter of their own: they are not collected. */

    default MetricAggregator getCpuTimeAggregator() {
        // Each of these defaults returns null, so callers must accept a missing aggregator.
        return null;
    }

    default MetricAggregator getTotalCpuTimeAggregator() {
        return null;
    }

    default MetricAggregator getSyncWaitTimeAggregator() {
        return null;
    }

    default MetricAggregator getTotalSyncWaitTimeAggregator() {
        return null;
    }

    default MetricAggregator getCompletedWaitTimeAggregator() {
        return null;
    }

    default MetricAggregator getCompletionDelayTimeAggregator() {
        return null;
    }

    /** The aggregate of the response times, against which stalls are measured. */
    MetricAggregator getAggregate();

    SLA getSlaThresholds();

    long getTotalCallCount();

    long getNormalCount();

    long getSlowCount();

    long getVerySlowCount();

    long getErrorCount();

    /** The aggregator of the exit call metric the request names, created with the transaction's metrics. */
    MetricAggregator aggregate(MetricRequest request) throws MetricCreationException, MetricAggregationException;

    /** The aggregator of the response time percentiles, or null when none are configured for the transaction. */
    default PercentileMetricsAggregator getPercentileAggregator() {
        return null;
    }

    /** The response times of the current interval, or null before its first call. */
    default RawMetricValue getCurrentSample() {
        // A time aggregator that is null or not yet ready gives no sample, and each derived getter
        // below then falls back to zero.
        MetricAggregator time = getTimeAggregator();
        return time != null && time.isReady() ? time.getRawMetricValue() : null;
    }

    /** Whether calls of the current interval stalled; a source that counts no stalls has none. */
    default boolean isStalled() {
        return false;
    }

    /** The mean response time of the current interval. */
    default float getAverage() {
        RawMetricValue sample = getCurrentSample();
        // A zero count is checked before dividing. For example, a sum of 300 over 4 calls gives
        // 75.0.
        return sample == null || sample.getCount() == 0 ? 0f : (float) sample.getSum() / sample.getCount();
    }

    /** The longest response time of the current interval. */
    default float getPeak() {
        RawMetricValue sample = getCurrentSample();
        // Taken from the sample's own maximum, not derived from the sum and count.
        return sample == null ? 0f : sample.getMax();
    }

    /** The number of response times of the current interval. */
    default int getCount() {
        RawMetricValue sample = getCurrentSample();
        // The long count is narrowed to int with a cast.
        return sample == null ? 0 : (int) sample.getCount();
    }

    /** The sum of the response times of the current interval. */
    default int getTotal() {
        RawMetricValue sample = getCurrentSample();
        // The cast keeps only the low 32 bits of the long sum.
        return sample == null ? 0 : (int) sample.getSum();
    }
}
