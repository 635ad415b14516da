/*
 * Supplies ExitCallCollector with metric data for a call kept under a name key, building each
 * metric through a MetricRequest made with that key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentClock;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;

/**
 * Names the metrics of an exit call's metric set that is kept under a name rather than under the call.
 */
class NamedExitCallCollector extends ExitCallCollector {

    private final String nameKey;

    NamedExitCallCollector(ThresholdSource source, String name, List<CallerChainEntry> callerChain,
                           TransactionExitPointType exitPointType, String nameKey, boolean masked) {
        // Passes null in place of call info, so the key alone identifies the call.
        super(source, name, callerChain, exitPointType, null, masked);
        this.nameKey = nameKey;
    }

    @Override
    MetricData metricFor(BTPerformanceCounterType counterType) {
        // The current time goes in only as the request's value, which takes no part in the metric,
        // so repeated calls for one counter type name the same metric.
        return new MetricRequest(AgentClock.currentTime(), counterType, callerChain, exitPointType, name, nameKey,
                masked).toMetric();
    }
}
