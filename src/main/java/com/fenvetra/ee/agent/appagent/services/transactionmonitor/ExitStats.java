package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitPointMetricsRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricTarget;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The count of asynchronous transactions seen for one entry point, and when the last one was seen. As a performance
 * counter it reports each transaction of the entry point as one call of its business transaction.
 */
public class ExitStats extends AbstractPerformanceCounter {

    private static final Logger LOG = Logger.getLogger(ExitStats.class.getName());
    private static final String className = ReflectionUtil.getClassName(ExitStats.class);

    private final TransactionEntryPointType entryPointType;
    private final AtomicLong count = new AtomicLong();
    private volatile long lastSeen = System.currentTimeMillis();

    public ExitStats(String name, TransactionEntryPointType entryPointType, IConfigurationChannel configurationChannel) {
        super(System.currentTimeMillis(), name, configurationChannel);
        this.entryPointType = entryPointType;
    }

    public String getName() {
        return label;
    }

    public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

    public void addCount(int n) {
        count.addAndGet(n);
        lastSeen = System.currentTimeMillis();
    }

    public boolean hasData() {
        return count.get() > 0;
    }

    /** @return true while no transaction has been counted here, so that dropping it loses nothing */
    public boolean canBeRemoved() {
        return !hasData();
    }

    /** @return the milliseconds since a transaction was last counted here */
    public long getIdleTime() {
        return System.currentTimeMillis() - lastSeen;
    }

    @Override
    public String getClassName() {
        return className;
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    /** Counts the transaction as one call of its business transaction, by the components it passed; @return 1, or -1 when nothing was reported */
    @Override
    public long reportMetrics(MetricReporter reporter, ExitPointMetricsRecorder exitCallStatsRecorder, AgentContext agentContext, TransactionContext2 transactionContext) {
        BusinessTransaction2 info = transactionContext.getTransactionInfo();
        if (!TransactionMonitorService4.monitoringEnabled || info == null) {
            return -1L;
        }
        ArrayList structure = new ArrayList<>(transactionContext.getComponents());
        if (structure.size() > 0) {
            CollectionUtils.removeAt(structure, structure.size() - 1);
        }
        reporter.incrementAndMark(info, new MetricTarget(System.currentTimeMillis(), BTPerformanceCounterType.CALLS_PER_MIN, structure));
        return 1L;
    }

    @Override
    public String toString() {
        return label + " [" + entryPointType + "] " + count.get();
    }
}
