/*
 * Declares the contract for looking up and clearing per-business-transaction threshold data for
 * the current minute, and for reading a threshold comparison by integer index, either for a
 * transaction or for a given minute. Implementations expose their per-minute store as a concurrent
 * map keyed by minute, and also provide a run method.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdComparison;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTCurrentMinuteThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.RequestThreshold;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;

public interface CurrentMinuteThresholdsProvider {
    public BTCurrentMinuteThresholds getCurrentMinuteThresholds(BusinessTransaction2 transaction);

    public ThresholdComparison getMetric(BusinessTransaction2 transaction, int index);

    public void run();

    public String getThresholdKey(RequestThreshold threshold);

    public ConcurrentKeyedMap<Long, BTCurrentMinuteThresholds> getThresholdsByMinute();

    public void clearThresholds(BusinessTransaction2 transaction);

    public ThresholdComparison getMetricAtMinute(long minute, int index);

    public ThresholdComparison getMetricForThresholds(BusinessTransaction2 transaction, int index);
}
