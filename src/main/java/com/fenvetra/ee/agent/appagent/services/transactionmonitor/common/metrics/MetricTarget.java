/*
 * Builds a TransactionMetric whose label is taken from the final entry of the component list, with
 * 0 as its first argument.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;

import java.util.List;

/**
 * A transaction metric labelled with the name of the last of the components the value was measured through. The store
 * of the business transaction it is reported for fills in the transaction's id; the time it was measured at names
 * nothing.
 */
public class MetricTarget extends TransactionMetric {

    public MetricTarget(long time, BTPerformanceCounterType counterType, List<CallerChainEntry> components) {
        // The 0 stands until MetricStore.forTarget writes counterId on this object.
        super(0L, ExitPointMetricsRecorder.lastEntryName(components), counterType);
    }
}
