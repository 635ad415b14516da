/*
 * Reports a finished transaction's metrics by handing its performance counters to their own
 * reportMetrics method, together with the three collaborators held here. report() sends the async
 * call stats first, but only when TransactionMonitorService4.trackAsync is set, and then always
 * sends the exit stats. Both paths go through reportWithCollector. It reads the counter's value
 * and reports only when that value is zero. Otherwise it returns -1.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitPointMetricsRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricReporter;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TransactionMetricsReporter {
    private static final Logger LOG;
    private final ExitPointMetricsRecorder primaryMetrics;
    private final MetricReporter secondaryMetrics;
    private final AgentContext contextRegistry;
    /**
     * Holds the two message fragments for the debug line in reportWithCollector. They are built
     * once, at class initialisation.
     */
    private static final String[] strings = new String[]{xorDecode(toXorChars("")), xorDecode(toXorChars(""))};

    static {
        LOG = Logger.getLogger(xorDecode(toXorChars("")));
    }

    /**
     * Uses the agent context from TransactionMonitorService4 as the registry, so callers only
     * supply the two recorders.
     */
    public TransactionMetricsReporter(final ExitPointMetricsRecorder exitPointMetricsRecorder, final MetricReporter metricReporter) {
        this(exitPointMetricsRecorder, metricReporter, TransactionMonitorService4.getAgentContext());
    }

    public TransactionMetricsReporter(final ExitPointMetricsRecorder primaryMetrics, final MetricReporter secondaryMetrics, final AgentContext contextRegistry) {
        super();
        this.primaryMetrics = primaryMetrics;
        this.secondaryMetrics = secondaryMetrics;
        this.contextRegistry = contextRegistry;
    }

    /**
     * Call stats are reported before exit stats when async tracking is on. Both return values are
     * discarded.
     */
    public void report(final TransactionContext2 transactionContext) {
        if (TransactionMonitorService4.trackAsync) {
            this.reportWithMetrics(transactionContext);
        }
        this.reportDefault(transactionContext);
    }

    /**
     * Returns -1 when the context has no call stats or when their counter is not zero. Otherwise
     * it returns the reportMetrics result. It always passes async=false, so the counter is read
     * with getCounterValue and never with pollCounter.
     */
    public long reportWithMetrics(final TransactionContext2 transactionContext) {
        final AverageAsyncProcessingTimeCounter callStats = transactionContext.getCallStats();
        long reportWithFlag = -1L;
        if (callStats != null) {
            reportWithFlag = this.reportWithCollector(transactionContext, callStats, false);
        }
        return reportWithFlag;
    }

    /**
     * The async flag picks pollCounter over getCounterValue. Reporting happens only when the value
     * read is exactly zero. For example, a value of 2 returns -1 and nothing is sent to the
     * recorders.
     */
    private long reportWithCollector(final TransactionContext2 transactionContext, final AbstractPerformanceCounter abstractPerformanceCounter, final boolean async) {
        int n;
        if (async) {
            n = abstractPerformanceCounter.pollCounter();
        }
        else {
            n = abstractPerformanceCounter.getCounterValue();
        }
        // The guard skips building the concatenated message when debug logging is off.
        if (TransactionMetricsReporter.LOG.isDebugEnabled()) {
            TransactionMetricsReporter.LOG.debug(strings[0] + abstractPerformanceCounter.getClassName() + strings[1] + n + "");
        }
        long result = -1L;
        // Every nonzero value, including a negative one, leaves the result at -1.
        if (n == 0) {
            result = abstractPerformanceCounter.reportMetrics(this.secondaryMetrics, this.primaryMetrics, this.contextRegistry, transactionContext);
        }
        return result;
    }

    public long reportDefault(final TransactionContext2 transactionContext) {
        return this.reportWithFlag(transactionContext, false);
    }

    /**
     * Unlike reportWithMetrics, this passes the caller's async flag through. A context without
     * exit stats yields -1.
     */
    public long reportWithFlag(final TransactionContext2 transactionContext, final boolean async) {
        final ExitStats exitStats = transactionContext.getExitStats();
        long reportWithFlag = -1L;
        if (exitStats != null) {
            reportWithFlag = this.reportWithCollector(transactionContext, exitStats, async);
        }
        return reportWithFlag;
    }

    // First step of decoding an obfuscated string literal.
    private static char[] toXorChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= '}';
        }
        return chars;
    }

    // Second step: XORs each character with a key chosen by its position.
    private static String xorDecode(final char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 125;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
