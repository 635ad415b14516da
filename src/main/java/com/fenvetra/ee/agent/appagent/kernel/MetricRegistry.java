/*
 * Looks up transaction metrics by name prefix, either as they are now or as they stood at a given
 * time.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetric;

/** Where the transaction metrics are looked up by the prefix of their names. */
public interface MetricRegistry {

    TransactionMetric getMetric(String prefix);

    /** The metric as it stood at the given time. */
    TransactionMetric getMetricAt(String prefix, long time);
}
