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
    private static final String[] messages = {decode(decodeToChars("")), decode(decodeToChars("")), decode(decodeToChars("")), decode(decodeToChars("")), decode(decodeToChars("")), decode(decodeToChars("")), decode(decodeToChars(""))};

    public ExitPointMetricsRecorder(AgentContext agentContext, ComponentProvider componentProvider) {
        this.store = new MetricStore(agentContext.getMetricService());
        this.componentProvider = componentProvider;
    }

    @Override
    public void beginMetrics() {
        this.store.beginMetrics();
    }

    @Override
    public void endMetrics() {
    }

    static String lastEntryName(List<CallerChainEntry> list) {
        if (null != list && !list.isEmpty()) {
            CallerChainEntry callerChainEntry = list.get(list.size() - 1);
            if (callerChainEntry.hasName()) {
                return callerChainEntry.getName();
            }
        }
        return null;
    }

    public void recordTransaction(int n, TransactionContext transactionContext) {
        if (transactionContext.isIgnored()) {
            return;
        }
        String string = this.lastEntryName(transactionContext.getCallerChain());
        this.store.transactionCounter(string).add(1L);
        this.store.responseTimeMetric(string).add(n, true);
        if (transactionContext.isErrorMarked()) {
            this.store.errorMetric(string).add(1L);
        }
        if (transactionContext.hasSegments()) {
            this.store.segmentDuration(string).add(transactionContext.getDuration());
            this.store.segmentCpu(string).add(transactionContext.getCpuTime());
            this.store.segmentWait(string).add(transactionContext.getWaitTime());
            this.store.segmentBlock(string).add(transactionContext.getBlockTime());
            this.store.segmentIo(string).add(transactionContext.getIoTime());
            this.store.segmentGc(string).add(transactionContext.getGcTime());
        }
    }

    public void recordTotal(long l) {
        this.store.total().add(l, true);
    }

    public void recordResponseTime(TransactionContext transactionContext, int n) {
        String string = null;
        if (null != transactionContext) {
            string = this.lastEntryName(transactionContext.getCallerChain());
        }
        this.store.responseTimeCounter(string).add(n);
    }

    public void recordCallCount(TransactionContext transactionContext) {
        if (transactionContext.isIgnored()) {
            return;
        }
        String string = this.lastEntryName(transactionContext.getCallerChain());
        this.store.callCounter(string).add(1L);
    }

    public void recordErrorCount(TransactionContext transactionContext) {
        if (transactionContext.isIgnored()) {
            return;
        }
        String string = this.lastEntryName(transactionContext.getCallerChain());
        this.store.errorCounter(string).add(1L);
    }

    public void recordConcurrency(TransactionContext transactionContext) {
        if (transactionContext.isIgnored()) {
            return;
        }
        String string = this.lastEntryName(transactionContext.getCallerChain());
        this.store.concurrencyCounter(string).add(1L);
    }

    public void recordExitPointCall(TransactionContext transactionContext, List<CallerChainEntry> list, String string, TransactionExitPointType transactionExitPointType, String string2, boolean bl, int n, boolean bl2, boolean bl3, TransactionMetricsSource transactionMetricsSource, boolean bl4) {
        try {
            String string3 = this.lastEntryName(list);
            this.store.recordExitPoint(transactionContext, string3, string, transactionExitPointType, string2, bl, n, bl2, bl3, transactionMetricsSource, bl4);
        }
        catch (MetricCreationException metricCreationException) {
            logger.warn(messages[1] + EnumUtil.typeName(transactionExitPointType, transactionExitPointType) + messages[3] + string + messages[2], metricCreationException);
        }
        catch (MetricAggregationException metricAggregationException) {
            logger.warn(messages[0] + EnumUtil.typeName(transactionExitPointType, transactionExitPointType) + messages[3] + string + "", metricAggregationException);
        }
    }

    public void recordSegment(MetricTarget metricSegment, long l) {
        try {
            this.store.segmentMetric(metricSegment).add(l);
            metricSegment.recycle();
        }
        catch (MetricCreationException metricCreationException) {
            logger.warn(messages[4] + metricSegment.toString() + "", metricCreationException);
        }
        catch (MetricAggregationException metricAggregationException) {
            logger.warn(messages[5] + metricSegment.toString() + "", metricAggregationException);
        }
    }

    public ExitPointMetricSet createExitPointMetric(String string, TransactionExitPointType transactionExitPointType, List<CallerChainEntry> list, String string2, boolean bl, boolean bl2) {
        try {
            String string3 = this.lastEntryName(list);
            String string4 = EnumUtil.typeName(transactionExitPointType, transactionExitPointType);
            return this.store.createExitPointMetric(string3, string, transactionExitPointType, string4, string2, bl, bl2);
        }
        catch (MetricCreationException metricCreationException) {
            logger.warn(messages[1] + EnumUtil.typeName(transactionExitPointType, transactionExitPointType) + messages[3] + string + messages[2], metricCreationException);
        }
        catch (MetricAggregationException metricAggregationException) {
            logger.warn(messages[0] + EnumUtil.typeName(transactionExitPointType, transactionExitPointType) + messages[3] + string + "", metricAggregationException);
        }
        return null;
    }

    public void recordExitPointWithCaller(TransactionContext transactionContext, String string, TransactionExitPointType transactionExitPointType, List<CallerChainEntry> list, String string2, boolean bl, int n, boolean bl2, boolean bl3, TransactionMetricsSource transactionMetricsSource, boolean bl4) {
        try {
            String string3 = this.lastEntryName(list);
            this.store.recordExitPointWithCaller(transactionContext, string3, string, transactionExitPointType, string2, bl, n, bl2, bl3, transactionMetricsSource, bl4);
        }
        catch (MetricCreationException metricCreationException) {
            logger.warn(messages[1] + EnumUtil.typeName(transactionExitPointType, transactionExitPointType) + messages[3] + string + messages[2], metricCreationException);
        }
        catch (MetricAggregationException metricAggregationException) {
            logger.warn(messages[0] + EnumUtil.typeName(transactionExitPointType, transactionExitPointType) + messages[3] + string + "", metricAggregationException);
        }
    }

    public void recordExitPointStats(List<CallerChainEntry> list, TransactionExitPointType transactionExitPointType, String string, int n, boolean bl, boolean bl2, int n2, int n3) {
        String string2 = this.lastEntryName(list);
        ExitPointMetric callRecord = ExitPointMetric.create(this.getComponentId(), string2, BTPerformanceCounterType.CALLS_PER_MIN, transactionExitPointType, EnumUtil.typeName(transactionExitPointType, transactionExitPointType), string, false);
        if (bl2) {
            this.recordMetricCount(callRecord, n2);
            callRecord = ExitPointMetric.create(this.getComponentId(), string2, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME, transactionExitPointType, EnumUtil.typeName(transactionExitPointType, transactionExitPointType), string, false);
            this.recordMetricSum(callRecord, n);
            if (bl) {
                callRecord = ExitPointMetric.create(this.getComponentId(), string2, BTPerformanceCounterType.ERRORS_PER_MIN, transactionExitPointType, EnumUtil.typeName(transactionExitPointType, transactionExitPointType), string, false);
                this.recordMetricCount(callRecord, n3);
            }
        }
    }

    private long getComponentId() {
        return this.componentProvider.getComponent().getComponentID();
    }

    public void recordExitPointMetrics(List<CallerChainEntry> list, TransactionExitPointType transactionExitPointType, String string, String string2, boolean bl, int n, boolean bl2, boolean bl3, int n2, int n3, int n4, int n5) {
        String string3 = this.lastEntryName(list);
        ExitPointMetric callRecord = ExitPointMetric.create(this.getComponentId(), string3, BTPerformanceCounterType.CALLS_PER_MIN, transactionExitPointType, string, string2, bl);
        if (bl3) {
            this.recordMetricCount(callRecord, n2);
            callRecord = ExitPointMetric.create(this.getComponentId(), string3, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME, transactionExitPointType, string, string2, bl);
            this.recordMetricValues(callRecord, n, n2, n4, n5);
            if (bl2) {
                callRecord = ExitPointMetric.create(this.getComponentId(), string3, BTPerformanceCounterType.ERRORS_PER_MIN, transactionExitPointType, string, string2, bl);
                this.recordMetricCount(callRecord, n3);
            }
        }
    }

    public void recordExitPointType(String string, List<CallerChainEntry> list, TransactionExitPointType transactionExitPointType) {
        if (transactionExitPointType == null) {
            logger.warn(messages[6]);
            return;
        }
        this.recordExitPointTypeNamed(string, list, transactionExitPointType, EnumUtil.typeName(transactionExitPointType, transactionExitPointType));
    }

    public void recordExitPointTypeNamed(String string, List<CallerChainEntry> list, TransactionExitPointType transactionExitPointType, String string2) {
        String string3 = this.lastEntryName(list);
        TransactionMetric exitPointTypeMetric = null;
        if (transactionExitPointType == null) {
            logger.warn(messages[6]);
            return;
        }
        switch (ExitPointTypeSwitchMap.ordinalCases[transactionExitPointType.ordinal()]) {
            case 1: {
                exitPointTypeMetric = new ExitPointCallMetric(this.getComponentId(), string3, BTPerformanceCounterType.CALLS_PER_MIN, string);
                if (AgentFlags.flowControl == 0) break;
            }
            default: {
                exitPointTypeMetric = new ExitPointTypeMetric(this.getComponentId(), string3, BTPerformanceCounterType.CALLS_PER_MIN, string, transactionExitPointType, string2);
            }
        }
        this.recordMetric(exitPointTypeMetric);
    }

    protected void recordMetric(TransactionMetric transactionMetric) {
        this.recordMetricCount(transactionMetric, 1);
    }

    private void recordMetricCount(TransactionMetric transactionMetric, int n) {
        try {
            this.store.metric(transactionMetric).add(n);
            transactionMetric.recycle();
        }
        catch (MetricCreationException metricCreationException) {
            logger.warn(messages[4] + transactionMetric.toString() + "", metricCreationException);
        }
        catch (MetricAggregationException metricAggregationException) {
            logger.warn(messages[5] + transactionMetric.toString() + "", metricAggregationException);
        }
    }

    private void recordMetricSum(TransactionMetric transactionMetric, int n) {
        try {
            this.store.metric(transactionMetric).add(n);
            transactionMetric.recycle();
        }
        catch (MetricCreationException metricCreationException) {
            logger.warn(messages[4] + transactionMetric.toString() + "", metricCreationException);
        }
        catch (MetricAggregationException metricAggregationException) {
            logger.warn(messages[5] + transactionMetric.toString() + "", metricAggregationException);
        }
    }

    private void recordMetricValues(TransactionMetric transactionMetric, int n, long l, long l2, long l3) {
        try {
            this.store.metric(transactionMetric).add(n, l, l2, l3);
            transactionMetric.recycle();
        }
        catch (MetricCreationException metricCreationException) {
            logger.warn(messages[4] + transactionMetric.toString() + "", metricCreationException);
        }
        catch (MetricAggregationException metricAggregationException) {
            logger.warn(messages[5] + transactionMetric.toString() + "", metricAggregationException);
        }
    }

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
