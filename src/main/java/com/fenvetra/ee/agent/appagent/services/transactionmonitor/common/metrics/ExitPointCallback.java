/*
 * Remembers a registry and an exit point type. This lets an aggregator for a named counter of that
 * type be made again later through ExitPointMetricsRegistry.createAggregatorFor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCreationException;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/** Makes an aggregator of the exit point type again, through the registry that made the metric set. */
class ExitPointCallback {

    private final ExitPointMetricsRegistry registry;
    private final TransactionExitPointType exitPointType;

    ExitPointCallback(ExitPointMetricsRegistry owner, ExitPointMetricsRegistry registry, TransactionExitPointType exitPointType) {
        // A null registry falls back to the owner, so the owner is used whenever no separate
        // registry is given.
        this.registry = registry != null ? registry : owner;
        this.exitPointType = exitPointType;
    }

    MetricAggregator createAggregator(String name, BTPerformanceCounterType counterType)
            throws MetricCreationException, MetricAggregationException {
        // Each call builds a new definition from the stored type and the given name and counter
        // type.
        return ExitPointMetricsRegistry.createAggregatorFor(registry, new ExitPointMetricDefinition(exitPointType, name, counterType));
    }
}
