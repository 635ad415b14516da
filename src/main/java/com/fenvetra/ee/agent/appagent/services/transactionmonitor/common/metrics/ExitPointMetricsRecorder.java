/*
 * Records transaction-level and exit-point metrics into a MetricStore built on the agent's metric
 * service. Most metrics are keyed by a label taken from the last entry of a caller chain, which
 * may be null. Transaction methods skip ignored contexts and add counts or timings to store
 * metrics selected by that label. Exit-point methods either hand the whole call to the store or
 * build ExitPointMetric, ExitPointCallMetric or ExitPointTypeMetric targets stamped with the
 * current component ID and add a count, a sum, or a total with count, minimum and maximum.
 * Creation and aggregation exceptions are logged and swallowed, and a target is recycled only
 * after its add succeeds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorSubsystem;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMetricsSource;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCreationException;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class ExitPointMetricsRecorder implements ErrorSubsystem {
    private static final Logger logger = Logger.getLogger(decode(decodeToChars("")));
    private static final int unitCount = 1;
    private final MetricStore store;
    private final ComponentProvider componentProvider;
    /**
     * Entries 1 and 0 head exit-point creation and aggregation failures, 3 separates type and
     * value, 2 ends creation messages, 4 and 5 head creation and aggregation failures for single
     * targets, and 6 warns about a null exit-point type.
     */
    private static final String[] messages = {decode(decodeToChars("")), decode(decodeToChars("")), decode(decodeToChars("")), decode(decodeToChars("")), decode(decodeToChars("")), decode(decodeToChars("")), decode(decodeToChars(""))};

    public ExitPointMetricsRecorder(AgentContext agentContext, ComponentProvider componentProvider) {
        this.store = new MetricStore(agentContext.getMetricService());
        this.componentProvider = componentProvider;
    }

    @Override
    public void beginMetrics() {
        // Only the begin signal reaches the store; endMetrics deliberately does nothing.
        this.store.beginMetrics();
    }

    @Override
    public void endMetrics() {
    }

    /**
     * Only the last entry counts: for a chain [A, B] where B is named "checkout" the label is
     * "checkout", but if B has no name the result is null even when A has one; a null or empty
     * chain also gives null, and that null is passed on to the store unchanged.
     */
    static String lastEntryName(List<CallerChainEntry> callerChain) {
        if (null != callerChain && !callerChain.isEmpty()) {
            CallerChainEntry callerChainEntry = callerChain.get(callerChain.size() - 1);
            if (callerChainEntry.hasName()) {
                return callerChainEntry.getName();
            }
        }
        return null;
    }

    /**
     * An ignored context records nothing at all, not even the call count.
     */
    public void recordTransaction(int responseTime, TransactionContext transactionContext) {
        if (transactionContext.isIgnored()) {
            return;
        }
        String label = this.lastEntryName(transactionContext.getCallerChain());
        // Each transaction adds one to the transaction counter and its response time to the
        // response-time metric, both under the same label.
        this.store.transactionCounter(label).add(1L);
        this.store.responseTimeMetric(label).add(responseTime, true);
        if (transactionContext.isErrorMarked()) {
            this.store.errorMetric(label).add(1L);
        }
        // The six timing breakdowns are recorded only for contexts that have segments, each under
        // the same label as the counters above.
        if (transactionContext.hasSegments()) {
            this.store.segmentDuration(label).add(transactionContext.getDuration());
            this.store.segmentCpu(label).add(transactionContext.getCpuTime());
            this.store.segmentWait(label).add(transactionContext.getWaitTime());
            this.store.segmentBlock(label).add(transactionContext.getBlockTime());
            this.store.segmentIo(label).add(transactionContext.getIoTime());
            this.store.segmentGc(label).add(transactionContext.getGcTime());
        }
    }

    public void recordTotal(long processingTime) {
        this.store.total().add(processingTime, true);
    }

    /**
     * Unlike the other record methods, a null context is accepted (giving a null label) and
     * ignored contexts are not skipped.
     */
    public void recordResponseTime(TransactionContext transactionContext, int responseTime) {
        String label = null;
        if (null != transactionContext) {
            label = this.lastEntryName(transactionContext.getCallerChain());
        }
        this.store.responseTimeCounter(label).add(responseTime);
    }

    public void recordCallCount(TransactionContext transactionContext) {
        if (transactionContext.isIgnored()) {
            return;
        }
        String label = this.lastEntryName(transactionContext.getCallerChain());
        this.store.callCounter(label).add(1L);
    }

    public void recordErrorCount(TransactionContext transactionContext) {
        if (transactionContext.isIgnored()) {
            return;
        }
        String label = this.lastEntryName(transactionContext.getCallerChain());
        this.store.errorCounter(label).add(1L);
    }

    public void recordConcurrency(TransactionContext transactionContext) {
        if (transactionContext.isIgnored()) {
            return;
        }
        String label = this.lastEntryName(transactionContext.getCallerChain());
        this.store.concurrencyCounter(label).add(1L);
    }

    /**
     * The label comes from the callerChain argument, not from the context's own chain.
     */
    public void recordExitPointCall(TransactionContext transactionContext, List<CallerChainEntry> callerChain, String value, TransactionExitPointType transactionExitPointType, String secondaryValue, boolean snapshotEnabled, int responseTime, boolean error, boolean detailed, TransactionMetricsSource transactionMetricsSource, boolean async) {
        try {
            String label = this.lastEntryName(callerChain);
            this.store.recordExitPoint(transactionContext, label, value, transactionExitPointType, secondaryValue, snapshotEnabled, responseTime, error, detailed, transactionMetricsSource, async);
        }
        catch (MetricCreationException metricCreationException) {
            // The warning reads as: creation-failure prefix, type name, separator, the exit-point
            // value, then a closing text.
            logger.warn(messages[1] + EnumUtil.typeName(transactionExitPointType, transactionExitPointType) + messages[3] + value + messages[2], metricCreationException);
        }
        catch (MetricAggregationException metricAggregationException) {
            logger.warn(messages[0] + EnumUtil.typeName(transactionExitPointType, transactionExitPointType) + messages[3] + value + "", metricAggregationException);
        }
    }

    public void recordSegment(MetricTarget metricSegment, long value) {
        try {
            this.store.segmentMetric(metricSegment).add(value);
            // recycle is reached only when add succeeds; after an exception the target is not
            // recycled.
            metricSegment.recycle();
        }
        catch (MetricCreationException metricCreationException) {
            logger.warn(messages[4] + metricSegment.toString() + "", metricCreationException);
        }
        catch (MetricAggregationException metricAggregationException) {
            logger.warn(messages[5] + metricSegment.toString() + "", metricAggregationException);
        }
    }

    /**
     * Returns null when the store throws, so callers must handle a null result.
     */
    public ExitPointMetricSet createExitPointMetric(String value, TransactionExitPointType transactionExitPointType, List<CallerChainEntry> callerChain, String secondaryValue, boolean masked, boolean detailed) {
        try {
            String label = this.lastEntryName(callerChain);
            String typeName = EnumUtil.typeName(transactionExitPointType, transactionExitPointType);
            return this.store.createExitPointMetric(label, value, transactionExitPointType, typeName, secondaryValue, masked, detailed);
        }
        catch (MetricCreationException metricCreationException) {
            logger.warn(messages[1] + EnumUtil.typeName(transactionExitPointType, transactionExitPointType) + messages[3] + value + messages[2], metricCreationException);
        }
        catch (MetricAggregationException metricAggregationException) {
            logger.warn(messages[0] + EnumUtil.typeName(transactionExitPointType, transactionExitPointType) + messages[3] + value + "", metricAggregationException);
        }
        return null;
    }

    /**
     * Does the same as recordExitPointCall, but goes through the store's recordExitPointWithCaller
     * and takes its arguments in a different order.
     */
    public void recordExitPointWithCaller(TransactionContext transactionContext, String value, TransactionExitPointType transactionExitPointType, List<CallerChainEntry> callerChain, String secondaryValue, boolean snapshotEnabled, int responseTime, boolean error, boolean detailed, TransactionMetricsSource transactionMetricsSource, boolean async) {
        try {
            String label = this.lastEntryName(callerChain);
            this.store.recordExitPointWithCaller(transactionContext, label, value, transactionExitPointType, secondaryValue, snapshotEnabled, responseTime, error, detailed, transactionMetricsSource, async);
        }
        catch (MetricCreationException metricCreationException) {
            logger.warn(messages[1] + EnumUtil.typeName(transactionExitPointType, transactionExitPointType) + messages[3] + value + messages[2], metricCreationException);
        }
        catch (MetricAggregationException metricAggregationException) {
            logger.warn(messages[0] + EnumUtil.typeName(transactionExitPointType, transactionExitPointType) + messages[3] + value + "", metricAggregationException);
        }
    }

    /**
     * When shouldRecord is false nothing is added. Otherwise, for example with callCount 4,
     * timeTaken 200 and errorCount 1, the calls-per-minute metric gains 4, the
     * average-response-time metric gains a sum of 200, and, only if hasErrors, the
     * errors-per-minute metric gains 1. The subtype is the enum's type name and masked is always
     * false.
     */
    public void recordExitPointStats(List<CallerChainEntry> callerChain, TransactionExitPointType transactionExitPointType, String value, int timeTaken, boolean hasErrors, boolean shouldRecord, int callCount, int errorCount) {
        String label = this.lastEntryName(callerChain);
        ExitPointMetric callRecord = ExitPointMetric.create(this.getComponentId(), label, BTPerformanceCounterType.CALLS_PER_MIN, transactionExitPointType, EnumUtil.typeName(transactionExitPointType, transactionExitPointType), value, false);
        if (shouldRecord) {
            this.recordMetricCount(callRecord, callCount);
            callRecord = ExitPointMetric.create(this.getComponentId(), label, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME, transactionExitPointType, EnumUtil.typeName(transactionExitPointType, transactionExitPointType), value, false);
            this.recordMetricSum(callRecord, timeTaken);
            if (hasErrors) {
                callRecord = ExitPointMetric.create(this.getComponentId(), label, BTPerformanceCounterType.ERRORS_PER_MIN, transactionExitPointType, EnumUtil.typeName(transactionExitPointType, transactionExitPointType), value, false);
                this.recordMetricCount(callRecord, errorCount);
            }
        }
    }

    /**
     * The component is looked up on each call, so each metric carries the component current when
     * it is created.
     */
    private long getComponentId() {
        return this.componentProvider.getComponent().getComponentID();
    }

    /**
     * Like recordExitPointStats, but the subtype and masking come from the caller, and response
     * time is recorded as a total with count, minimum and maximum; for example 4 calls totalling
     * 200 with minimum 20 and maximum 90 gives add(200, 4, 20, 90).
     */
    public void recordExitPointMetrics(List<CallerChainEntry> callerChain, TransactionExitPointType transactionExitPointType, String exitPointSubType, String value, boolean masked, int timeTaken, boolean hasErrors, boolean shouldRecord, int callCount, int errorCount, int minTime, int maxTime) {
        String label = this.lastEntryName(callerChain);
        ExitPointMetric callRecord = ExitPointMetric.create(this.getComponentId(), label, BTPerformanceCounterType.CALLS_PER_MIN, transactionExitPointType, exitPointSubType, value, masked);
        if (shouldRecord) {
            this.recordMetricCount(callRecord, callCount);
            callRecord = ExitPointMetric.create(this.getComponentId(), label, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME, transactionExitPointType, exitPointSubType, value, masked);
            this.recordMetricValues(callRecord, timeTaken, callCount, minTime, maxTime);
            if (hasErrors) {
                callRecord = ExitPointMetric.create(this.getComponentId(), label, BTPerformanceCounterType.ERRORS_PER_MIN, transactionExitPointType, exitPointSubType, value, masked);
                this.recordMetricCount(callRecord, errorCount);
            }
        }
    }

    /**
     * A null type is logged and dropped; otherwise the enum's own type name is used as the display
     * name.
     */
    public void recordExitPointType(String name, List<CallerChainEntry> callerChain, TransactionExitPointType transactionExitPointType) {
        if (transactionExitPointType == null) {
            logger.warn(messages[6]);
            return;
        }
        this.recordExitPointTypeNamed(name, callerChain, transactionExitPointType, EnumUtil.typeName(transactionExitPointType, transactionExitPointType));
    }

    public void recordExitPointTypeNamed(String name, List<CallerChainEntry> callerChain, TransactionExitPointType transactionExitPointType, String typeName) {
        String label = this.lastEntryName(callerChain);
        TransactionMetric exitPointTypeMetric = null;
        // Checked here as well because this public method can be called directly with a null type.
        if (transactionExitPointType == null) {
            logger.warn(messages[6]);
            return;
        }
        // The switch map turns the enum ordinal into a case number; case 1 records an
        // ExitPointCallMetric keyed only by name, and every other type records an
        // ExitPointTypeMetric that also carries the type and typeName; when AgentFlags.flowControl
        // is nonzero, case 1 falls through and its metric is replaced by the type metric.
        switch (ExitPointTypeSwitchMap.ordinalCases[transactionExitPointType.ordinal()]) {
            case 1: {
                exitPointTypeMetric = new ExitPointCallMetric(this.getComponentId(), label, BTPerformanceCounterType.CALLS_PER_MIN, name);
                if (AgentFlags.flowControl == 0) break;
            }
            default: {
                exitPointTypeMetric = new ExitPointTypeMetric(this.getComponentId(), label, BTPerformanceCounterType.CALLS_PER_MIN, name, transactionExitPointType, typeName);
            }
        }
        this.recordMetric(exitPointTypeMetric);
    }

    /**
     * Each call counts as exactly one occurrence.
     */
    protected void recordMetric(TransactionMetric transactionMetric) {
        this.recordMetricCount(transactionMetric, 1);
    }

    private void recordMetricCount(TransactionMetric transactionMetric, int count) {
        try {
            this.store.metric(transactionMetric).add(count);
            transactionMetric.recycle();
        }
        catch (MetricCreationException metricCreationException) {
            logger.warn(messages[4] + transactionMetric.toString() + "", metricCreationException);
        }
        catch (MetricAggregationException metricAggregationException) {
            logger.warn(messages[5] + transactionMetric.toString() + "", metricAggregationException);
        }
    }

    /**
     * The body matches recordMetricCount; the value is added as a single amount, so for response
     * time it adds to the sum.
     */
    private void recordMetricSum(TransactionMetric transactionMetric, int value) {
        try {
            this.store.metric(transactionMetric).add(value);
            transactionMetric.recycle();
        }
        catch (MetricCreationException metricCreationException) {
            logger.warn(messages[4] + transactionMetric.toString() + "", metricCreationException);
        }
        catch (MetricAggregationException metricAggregationException) {
            logger.warn(messages[5] + transactionMetric.toString() + "", metricAggregationException);
        }
    }

    /**
     * The four values go to the aggregator in one add, so the count, minimum and maximum stay
     * consistent with the total.
     */
    private void recordMetricValues(TransactionMetric transactionMetric, int total, long count, long min, long max) {
        try {
            this.store.metric(transactionMetric).add(total, count, min, max);
            transactionMetric.recycle();
        }
        catch (MetricCreationException metricCreationException) {
            logger.warn(messages[4] + transactionMetric.toString() + "", metricCreationException);
        }
        catch (MetricAggregationException metricAggregationException) {
            logger.warn(messages[5] + transactionMetric.toString() + "", metricAggregationException);
        }
    }

    /**
     * Exposes the same store this recorder writes to, so callers reading from it see these
     * metrics.
     */
    public MetricStore getStore() {
        return this.store;
    }

    // Flips the first character of single-character encoded constants.
    private static char[] decodeToChars(String string) {
        char[] cArray = string.toCharArray();
        if (cArray.length == 1) {
            int n = 0;
            cArray[n] = (char)(cArray[n] ^ 0x69);
        }
        return cArray;
    }

    // XOR-decodes an encoded string constant with a five-character key.
    private static String decode(char[] cArray) {
        int n = cArray.length;
        for (int i = 0; i < n; ++i) {
            int n2 = i;
            cArray[n2] = (char)(cArray[n2] ^ (int)(i % 5 == 0 ? 4 : (i % 5 == 1 ? 6 : (i % 5 == 2 ? 2 : (i % 5 == 3 ? 15 : 105)))));
        }
        return new String(cArray).intern();
    }
}
