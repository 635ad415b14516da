package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import java.util.List;

/**
 * A transaction metric labelled with the last of the components the value was measured through. The store of the
 * business transaction it is reported for fills in the transaction's id; the time it was measured at names nothing.
 */
public class MetricTarget extends TransactionMetric {

    public MetricTarget(long time, BTPerformanceCounterType counterType, List<?> components) {
        super(0L, components == null || components.isEmpty() ? null
                : String.valueOf(components.get(components.size() - 1)), counterType);
    }
}
