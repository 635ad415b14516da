/*
 * Copies the name and rollup settings of an exit point metric into a MetricData of its own. Those
 * settings come from an ExitPointMetric built for the component and labelled with the last entry
 * of the caller chain.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;

/**
 * The metric of a socket counter of an exit point: named as the exit point metric of the component, labelled with
 * the last caller of the chain the calls came from. The flag the updater passes as its sixth part takes no part in
 * the name.
 */
class SocketMetricQuery extends MetricData {

    SocketMetricQuery(long componentId, BTPerformanceCounterType counterType, List<CallerChainEntry> callerChain,
                      TransactionExitPointType exitPointType, String name, boolean includeBody, String identifier,
                      boolean masked) {
        // The identifier takes ExitPointMetric's type-name position and the name takes its value
        // position, as in MetricRequest.toMetric, so both describe an exit call the same way.
        this(new ExitPointMetric(componentId, ExitPointMetricsRecorder.lastEntryName(callerChain), counterType, exitPointType,
                identifier, name, masked).toMetric());
    }

    private SocketMetricQuery(MetricData metric) {
        // Only the five attributes passed to the superclass are carried over.
        super(metric.getName(), metric.getAggregatorType(), metric.getTimeRollupType(), metric.getClusterRollupType(),
                metric.getHoleHandlingType());
    }
}
