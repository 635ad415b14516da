/*
 * Caches one thresholds object per business transaction, stored with the minute number it was
 * built in, and rebuilds it on the first lookup in a later minute. The object is built from the
 * average response time threshold of the SLA and the current moving average. compare reads the
 * cache and sorts a response time into extremely slow, slow or below threshold. run removes the
 * entries of past minutes, and clearThresholds removes a single one. The map is synchronized and
 * has weak keys, so a business transaction that is no longer referenced elsewhere drops out.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CurrentMinuteThresholdsProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTCurrentMinuteThresholds;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetrics;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.RequestThreshold;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Compares the response time of a transaction with the slow and very slow thresholds of its business transaction,
 * taken from the business transaction's SLA once a minute. As the provider of the current minute's thresholds it
 * answers the stall check; the members nothing in the agent asks for are not supported.
 */
public class ThresholdEvaluator implements CurrentMinuteThresholdsProvider {

    private static final long MINUTE_MILLIS = 60000L;

    /**
     * Each value is a pair: index 0 holds the minute as a Long, and index 1 holds the thresholds
     * or null. A null result is cached as well, so a business transaction without an SLA is
     * rebuilt at most once a minute.
     */
    private final Map<BusinessTransaction2, Object[]> current =
            Collections.synchronizedMap(new WeakHashMap<BusinessTransaction2, Object[]>());

    /** Takes the thresholds of the business transaction for the current minute. */
    public void register(BusinessTransaction2 businessTransaction) {
        // Overwrites any existing entry, so a call in the middle of a minute rebuilds the
        // thresholds from the current metrics and average.
        current.put(businessTransaction, new Object[] { minute(), build(businessTransaction) });
    }

    /** The thresholds of the business transaction for the current minute, or null when it has none. */
    public BTCurrentMinuteThresholds getCurrentThresholds(BusinessTransaction2 businessTransaction) {
        Object[] entry = current.get(businessTransaction);
        // The stored minute must equal the current one. Example: an entry built at minute 28000000
        // is reused for the rest of that minute and rebuilt on the first lookup at minute
        // 28000001.
        if (entry == null || ((Long) entry[0]).longValue() != minute()) {
            register(businessTransaction);
            entry = current.get(businessTransaction);
        }
        return (BTCurrentMinuteThresholds) entry[1];
    }

    public BTCurrentMinuteThresholds getCurrentMinuteThresholds(BusinessTransaction2 transaction) {
        return getCurrentThresholds(transaction);
    }

    public void clearThresholds(BusinessTransaction2 transaction) {
        current.remove(transaction);
    }

    /** Drops the thresholds taken in a minute that is over. */
    public void run() {
        long now = minute();
        // Iterating a view of a synchronized map needs the map's own lock; without it, a put from
        // another thread during the loop can break the iteration.
        synchronized (current) {
            for (java.util.Iterator<Object[]> entries = current.values().iterator(); entries.hasNext();) {
                // Entries from any minute other than the current one are dropped, and the next
                // lookup rebuilds them.
                if (((Long) entries.next()[0]).longValue() != now) {
                    entries.remove();
                }
            }
        }
    }

    public ThresholdComparison getMetric(BusinessTransaction2 transaction, int index) {
        throw new UnsupportedOperationException();
    }

    public String getThresholdKey(RequestThreshold threshold) {
        throw new UnsupportedOperationException();
    }

    public ConcurrentKeyedMap<Long, BTCurrentMinuteThresholds> getThresholdsByMinute() {
        throw new UnsupportedOperationException();
    }

    public ThresholdComparison getMetricAtMinute(long minute, int index) {
        throw new UnsupportedOperationException();
    }

    public ThresholdComparison getMetricForThresholds(BusinessTransaction2 transaction, int index) {
        throw new UnsupportedOperationException();
    }

    public ThresholdComparison compare(BusinessTransaction2 businessTransaction, int responseTime) {
        BTCurrentMinuteThresholds thresholds = getCurrentThresholds(businessTransaction);
        if (thresholds == null) {
            // Without thresholds the shared DEFAULT comparison is returned, never null.
            return ThresholdComparison.DEFAULT;
        }
        // Very slow is tested first, so a time past both limits counts as extremely slow; a limit
        // of 0 or less turns its test off. Example with slow 500 and very slow 1000: 1200 is
        // EXTREMELY_SLOW, 700 is SLOW, and 500 is BELOW_THRESHOLD because the tests are strictly
        // greater.
        if (thresholds.getVerySlowThreshold() > 0 && responseTime > thresholds.getVerySlowThreshold()) {
            return new ThresholdComparison(ThresholdCompareResult.Result.EXTREMELY_SLOW, thresholds.getVerySlowMessage(), thresholds);
        }
        if (thresholds.getSlowThreshold() > 0 && responseTime > thresholds.getSlowThreshold()) {
            return new ThresholdComparison(ThresholdCompareResult.Result.SLOW, thresholds.getSlowMessage(), thresholds);
        }
        return new ThresholdComparison(ThresholdCompareResult.Result.BELOW_THRESHOLD, null, thresholds);
    }

    private static long minute() {
        // Whole minutes of the agent clock's millisecond time, rounded down; every cache entry is
        // compared by this number.
        return AgentIdentity.currentTimeMillis() / MINUTE_MILLIS;
    }

    // null when the business transaction has no response time thresholds
    private static BTCurrentMinuteThresholds build(BusinessTransaction2 businessTransaction) {
        TransactionMetrics metrics = businessTransaction.getMetrics();
        // A missing link anywhere along the chain of metrics, SLA and average response time
        // threshold gives null.
        SLA sla = metrics == null ? null : metrics.getSlaThresholds();
        RequestThreshold threshold = sla == null ? null : sla.getAverageResponseTimeThreshold();
        if (threshold == null) {
            return null;
        }
        // The moving average is read once here and then fixed for the minute; percentage limits
        // are computed from it.
        int average = metrics.getAverageResponseTime();
        BTCurrentMinuteThresholds thresholds = new BTCurrentMinuteThresholds();
        thresholds.setMovingAverage(average);
        thresholds.setSlowThreshold(limit(threshold.getWarningThreshold(), threshold, average));
        thresholds.setVerySlowThreshold(limit(threshold.getCriticalThreshold(), threshold, average));
        thresholds.setTransactionId(businessTransaction.getId(), businessTransaction.getCallerChain());
        return thresholds;
    }

    // a threshold given as a percentage lies that far above the average response time; otherwise it is milliseconds
    private static int limit(long value, RequestThreshold threshold, int average) {
        if (threshold.getPercentageThreshold() != null) {
            // Example: an average of 400 with a warning value of 50 gives 400 + 400 * 50 / 100 =
            // 600. The sum is computed in long and then cut to int.
            return (int) (average + average * value / 100L);
        }
        return (int) value;
    }
}
