/*
 * Packages everything needed to name one exit call metric and turns it into the MetricData that
 * aggregators are keyed by. The two public constructors choose how the call is identified, by its
 * ExitCallInfo or by a name key, and both pass through the private constructor with the other
 * identifier left null. toMetric builds an ExitPointMetric for the current component, labelled
 * with the last entry of the caller chain, and returns its data, while the carried value stays
 * alongside for whoever records it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;

/**
 * A request for a metric of an exit call: the counter, the exit point's type and name, the call (or the name its
 * metrics are kept under), the caller chain it was made from and whether its name is masked. It carries a value: a
 * metric value held back until the call's backend is resolved, or the time the metric was asked for.
 */
public class MetricRequest {

    /**
     * Carried for the caller only: toMetric never reads it, so two requests that differ only in
     * value name the same metric.
     */
    private final long value;
    private final BTPerformanceCounterType counterType;
    private final List<CallerChainEntry> callerChain;
    private final TransactionExitPointType exitPointType;
    private final String name;
    private final ExitCallInfo exitCallInfo;
    /**
     * Set only by the name-key constructor, and null whenever exitCallInfo is set.
     */
    private final String nameKey;
    private final boolean masked;

    public MetricRequest(long value, BTPerformanceCounterType counterType, List<CallerChainEntry> callerChain,
                         TransactionExitPointType exitPointType, String name, ExitCallInfo exitCallInfo, boolean masked) {
        this(value, counterType, callerChain, exitPointType, name, exitCallInfo, null, masked);
    }

    public MetricRequest(long value, BTPerformanceCounterType counterType, List<CallerChainEntry> callerChain,
                         TransactionExitPointType exitPointType, String name, String nameKey, boolean masked) {
        this(value, counterType, callerChain, exitPointType, name, null, nameKey, masked);
    }

    /**
     * Keeps the caller chain list by reference, so changes made to that list later still show when
     * toMetric runs.
     */
    private MetricRequest(long value, BTPerformanceCounterType counterType, List<CallerChainEntry> callerChain,
                          TransactionExitPointType exitPointType, String name, ExitCallInfo exitCallInfo, String nameKey,
                          boolean masked) {
        this.value = value;
        this.counterType = counterType;
        this.callerChain = callerChain;
        this.exitPointType = exitPointType;
        this.name = name;
        this.exitCallInfo = exitCallInfo;
        this.nameKey = nameKey;
        this.masked = masked;
    }

    public long getMetricValue() {
        return value;
    }

    public BTPerformanceCounterType getCounterType() {
        return counterType;
    }

    /**
     * The exit point metric of this component the request names: labelled with the name of the last caller of the
     * chain, identified by the call's subtype or by the name key.
     */
    MetricData toMetric() {
        // A request made from an ExitCallInfo is identified by the call's subtype. One made with a
        // name key has null call info and uses the key instead.
        String identifier = exitCallInfo != null ? exitCallInfo.getExitPointSubtype() : nameKey;
        return new ExitPointMetric(TransactionMonitorService4.getComponentId(), ExitPointMetricsRecorder.lastEntryName(callerChain), counterType,
                exitPointType, identifier, name, masked).toMetric();
    }
}
