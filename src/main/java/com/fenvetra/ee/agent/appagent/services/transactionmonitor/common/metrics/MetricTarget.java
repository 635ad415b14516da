package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import java.util.List;

/** A transaction metric labelled with the last of the components the value was measured through. */
public class MetricTarget extends TransactionMetric {

    public MetricTarget(long counterId, BTPerformanceCounterType counterType, List<?> components) {
        super(counterId, components == null || components.isEmpty() ? null
                : String.valueOf(components.get(components.size() - 1)), counterType);
    }
}
