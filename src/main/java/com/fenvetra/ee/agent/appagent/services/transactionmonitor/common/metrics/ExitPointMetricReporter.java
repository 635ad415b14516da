/*
 * Forwards exit-point metric reporting to an ExitPointMetricsRegistry, but only while the
 * transaction monitor service reports itself enabled. beginMetrics, reportExitPoint and endMetrics
 * each check TransactionMonitorService4 first, so no call reaches the registry while that service
 * is disabled. The registry is given the agent metric factory's createAggregator as its way to
 * obtain aggregators. Creation and aggregation exceptions from the registry are logged as warnings
 * with the exit-point type and not rethrown, so a failing metric does not reach the caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorSubsystem;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCreationException;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ExitPointMetricReporter implements ErrorSubsystem {
    private static final Logger logger = Logger.getLogger(decode(decodeToChars("")));
    private final ExitPointMetricsRegistry delegate;
    /**
     * Entry 0 prefixes aggregation-failure warnings and entry 1 prefixes creation-failure
     * warnings.
     */
    private static final String[] messages = {decode(decodeToChars("")), decode(decodeToChars(""))};

    public ExitPointMetricReporter(AgentContext agentContext) {
        // The method reference hands the registry a callback, so aggregators are created by the
        // agent's metric factory whenever the registry asks for one.
        this.delegate = new ExitPointMetricsRegistry(agentContext.getMetricFactory()::createAggregator);
    }

    /**
     * The disabled state is read again on every call, so switching the service off stops reporting
     * from the next call on.
     */
    public void reportExitPoint(TransactionExitPointType transactionExitPointType, String name, int responseTime, boolean error) {
        if (this.isDisabled()) {
            return;
        }
        this.recordExitPoint(transactionExitPointType, name, responseTime, error);
    }

    /**
     * Both checked exception types are handled here, so the public reportExitPoint never throws
     * them; other exceptions are not caught.
     */
    private void recordExitPoint(TransactionExitPointType transactionExitPointType, String name, int responseTime, boolean error) {
        try {
            this.delegate.reportExitPoint(transactionExitPointType, name, responseTime, error);
        }
        catch (MetricCreationException metricCreationException) {
            logger.warn(messages[1] + transactionExitPointType + "", metricCreationException);
        }
        catch (MetricAggregationException metricAggregationException) {
            logger.warn(messages[0] + transactionExitPointType + "", metricAggregationException);
        }
    }

    @Override
    public void beginMetrics() {
        if (this.isDisabled()) {
            return;
        }
        // Begin and end are forwarded separately, so the registry sees a begin only if the service
        // was enabled at that moment, and likewise for end.
        this.delegate.beginMetrics();
    }

    @Override
    public void endMetrics() {
        if (this.isDisabled()) {
            return;
        }
        this.delegate.endMetrics();
    }

    private boolean isDisabled() {
        return TransactionMonitorService4.getInstance().isDisabled();
    }

    // Flips the first character of single-character encoded constants.
    private static char[] decodeToChars(String string) {
        char[] cArray = string.toCharArray();
        if (cArray.length == 1) {
            int n = 0;
            cArray[n] = (char)(cArray[n] ^ 'I');
        }
        return cArray;
    }

    // XOR-decodes an encoded string constant with a five-character key.
    private static String decode(char[] cArray) {
        int n = cArray.length;
        for (int i = 0; i < n; ++i) {
            int n2 = i;
            cArray[n2] = (char)(cArray[n2] ^ (int)(i % 5 == 0 ? 38 : (i % 5 == 1 ? 84 : (i % 5 == 2 ? 46 : (i % 5 == 3 ? 48 : 73)))));
        }
        return new String(cArray).intern();
    }
}
