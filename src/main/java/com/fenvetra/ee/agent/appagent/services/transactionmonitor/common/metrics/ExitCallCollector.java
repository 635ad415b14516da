/*
 * Holds the identity of one exit call: its name, caller chain, exit point type, call info and
 * masked flag. On request it builds the metric for a counter type by passing all of these, with
 * the current agent time, to a MetricRequest.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentClock;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;

/**
 * Names the metrics of the metric set of an exit call of a business transaction, for each counter: from the call,
 * the exit point's type and name and the caller chain the call was made from.
 */
class ExitCallCollector {

    final String name;
    final List<CallerChainEntry> callerChain;
    final TransactionExitPointType exitPointType;
    final boolean masked;
    private final ExitCallInfo exitCallInfo;

    ExitCallCollector(ThresholdSource source, String name, List<CallerChainEntry> callerChain,
                      TransactionExitPointType exitPointType, ExitCallInfo exitCallInfo, boolean masked) {
        this.name = name;
        this.callerChain = callerChain;
        this.exitPointType = exitPointType;
        this.exitCallInfo = exitCallInfo;
        this.masked = masked;
    }

    /**
     * A new request stamped with the current agent time is built on every call; nothing is cached,
     * so each report names its metrics afresh.
     */
    MetricData metricFor(BTPerformanceCounterType counterType) {
        return new MetricRequest(AgentClock.currentTime(), counterType, callerChain, exitPointType, name, exitCallInfo,
                masked).toMetric();
    }
}
