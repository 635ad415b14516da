/*
 * Reports each transaction's measured asynchronous processing duration as an
 * average-async-processing-time metric. reportMetrics first checks the toggle. It then records the
 * end point by calling updateEnd with the current agent identity, checks the global monitoring
 * switch and reads the duration from the base counter. A positive duration for a context that
 * carries transaction info goes to both the metric reporter and the exit-call recorder and is
 * returned. Every other path returns -1. Debug messages are assembled from a static string table
 * built when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitPointMetricsRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricTarget;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;

public class AverageAsyncProcessingTimeCounter extends AbstractPerformanceCounter {

    private static final String[] strings = new String[]{AverageAsyncProcessingTimeCounter.decodeString(AverageAsyncProcessingTimeCounter.stringToChars("")),
            AverageAsyncProcessingTimeCounter.decodeString(AverageAsyncProcessingTimeCounter.stringToChars("")),
            AverageAsyncProcessingTimeCounter.decodeString(AverageAsyncProcessingTimeCounter.stringToChars("")),
            AverageAsyncProcessingTimeCounter.decodeString(AverageAsyncProcessingTimeCounter.stringToChars("")),
            AverageAsyncProcessingTimeCounter.decodeString(AverageAsyncProcessingTimeCounter.stringToChars("")),
            AverageAsyncProcessingTimeCounter.decodeString(AverageAsyncProcessingTimeCounter.stringToChars(""))};

    static final Logger log = Logger.getLogger(AverageAsyncProcessingTimeCounter.decodeString(AverageAsyncProcessingTimeCounter.stringToChars("")));

    public AverageAsyncProcessingTimeCounter(long currentPeriod, String name, IConfigurationChannel configurationChannel) {
        super(currentPeriod, name, configurationChannel, 1);
    }

    private static final String className = ReflectionUtil.getClassName(AverageAsyncProcessingTimeCounter.class);

    @Override
    public String getClassName() {
        return className;
    }

    @Override
    public long reportMetrics(MetricReporter reporter, ExitPointMetricsRecorder exitCallStatsRecorder, AgentContext agentContext, TransactionContext2 transactionContext) {
        if (!isToggled()) {
            if (log.isDebugEnabled()) {
                log.debug(strings[3]
                        + transactionContext.hashCode()
                        + strings[4]);
            }
            return -1L;
        }

        // updateEnd runs before the monitoring-enabled check, so the end point is recorded even
        // when the method then returns -1 because monitoring is switched off.
        updateEnd(AgentIdentity.current());
        if (!TransactionMonitorService4.monitoringEnabled) {
            return -1L;
        }

        // Read only after updateEnd has been called above on this path.
        long currentData = getDuration();
        BusinessTransaction2 info = transactionContext.getTransactionInfo();

        if (log.isDebugEnabled()) {
            log.debug(strings[1]
                    + transactionContext.hashCode()
                    + strings[2] + this);
        }

        // A zero or negative duration, or a context with no transaction info, reports nothing and
        // falls through to the final -1.
        if ((info != null) && (currentData > 0L)) {
            if (log.isDebugEnabled()) {
                log.debug(strings[0]
                        + currentData + strings[5]
                        + info.getName() + "");
            }
            // The ArrayList constructor copies the component list, so dropping the last entry
            // leaves the context's own list untouched. For components [A, B, C] the metric target
            // gets [A, B]. An empty list stays empty because of the size check.
            ArrayList structure = new ArrayList<>(transactionContext.getComponents());
            if (structure.size() > 0) {
                CollectionUtils.removeAt(structure, structure.size() - 1);
            }
            long currentTimeMillis = System.currentTimeMillis();

            // The same duration feeds both the business-transaction metric, stamped with the
            // current wall-clock time, and the exit-call total below.
            reporter.incrementAndMark(info, new MetricTarget(currentTimeMillis, BTPerformanceCounterType.AVERAGE_ASYNC_PROCESSING_TIME, structure),
                    currentData);

            exitCallStatsRecorder.recordTotal(currentData);

            return currentData;
        }

        return -1L;
    }

    @Override
    public Logger getLogger() {
        return log;
    }

    /**
     * Applies the extra XOR only when the input is exactly one character long. Longer input is
     * handed to decodeString unchanged.
     */
    private static char[] stringToChars(String name) {
        char[] nameChars = name.toCharArray();
        if (nameChars.length == 1) {
            nameChars[0] = (char) (nameChars[0] ^ 'e');
        }
        return nameChars;
    }

    // XOR-decodes an obfuscated string with a five-key cycle
    private static String decodeString(char[] chars) {
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            // The key is chosen by i % 5, so keys repeat every five characters. The array passed
            // in is modified in place before the String is built.
            chars[i] = (char) (chars[i] ^ ((i % 5 != 0) ? (i % 5 != 1) ? (i % 5 != 2) ? (i % 5 != 3) ? 101 : 40 : 22 : 105 : 68));
        }
        String str = new String(chars);
        return str.intern();
    }
}
