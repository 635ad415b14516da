/*
 * Per-entry-point counter of asynchronous transactions with a last-seen time, used to decide when
 * the entry may be dropped. It reports no metrics of its own, since reportMetrics returns -1. The
 * count is only read by hasData, canBeRemoved and toString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitPointMetricsRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricReporter;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The count of asynchronous transactions seen for one entry point, and when the last one was seen.
 */
public class ExitStats extends AbstractPerformanceCounter {

    private static final Logger LOG = Logger.getLogger(ExitStats.class.getName());
    /**
     * Computed once for the class rather than per instance.
     */
    private static final String className = ReflectionUtil.getClassName(ExitStats.class);

    private final TransactionEntryPointType entryPointType;
    private final AtomicLong count = new AtomicLong();
    /**
     * Field initializers run after the super constructor, so this is a second clock read, not the
     * start time passed to the super class. Until addCount runs, idle time counts from
     * construction.
     */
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

    /**
     * n is added as given, so zero leaves the count alone but still refreshes lastSeen, and a
     * negative value lowers the count.
     */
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

    /** The transaction's call is counted by its end in the metrics of its business transaction; @return -1, nothing is reported here */
    @Override
    public long reportMetrics(MetricReporter reporter, ExitPointMetricsRecorder exitCallStatsRecorder, AgentContext agentContext, TransactionContext2 transactionContext) {
        return -1L;
    }

    @Override
    public String toString() {
        // Gives label [entry point type] count, for example orders [T] 3 after three transactions
        // were counted.
        return label + " [" + entryPointType + "] " + count.get();
    }
}
