/*
 * Describes one exit-point metric by its exit-point type, a name and a counter type, and turns
 * that description into MetricData. createMetric builds a path with buildMetricName, pairs it with
 * a counter name derived from the counter type, and passes both to MetricFactory. The path ends in
 * either the configured name or the exit-point type's string form, chosen by the ExitPointFilter
 * captured at construction. The enabled flag starts false and is only changed through setEnabled
 * or reset.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.matchrule.ApiRequest;
import com.fenvetra.matchrule.MetricConstants;
import com.fenvetra.matchrule.MetricNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionFilter;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricData;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.Metric;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ExitPointMetricDefinition implements Metric {
    /**
     * The logger name and the message texts are decoded once, when the class loads.
     */
    private static final Logger logger = Logger.getLogger(decode(decodeToChars("")));
    protected BTPerformanceCounterType counterType;
    protected TransactionExitPointType exitPointType;
    protected String name;
    protected boolean enabled = false;
    private final ExitPointFilter provider;
    /**
     * Positions matter: entries 1 and 0 are the two fixed path segments added in buildMetricName,
     * and entry 2 is the trace-log prefix in createMetric.
     */
    private static final String[] messages = {decode(decodeToChars("")), decode(decodeToChars("")), decode(decodeToChars(""))};

    public ExitPointMetricDefinition(TransactionExitPointType transactionExitPointType, String name, BTPerformanceCounterType counterType) {
        this.exitPointType = transactionExitPointType;
        this.name = name;
        this.counterType = counterType;
        this.enabled = false;
        // The filter is fetched once here, so every later buildMetricName call on this instance
        // asks the same ExitPointFilter object.
        this.provider = TransactionFilter.getInstance();
    }

    public BTPerformanceCounterType getCounterType() {
        return this.counterType;
    }

    public TransactionExitPointType getExitPointType() {
        return this.exitPointType;
    }

    public MetricData createMetric() {
        MetricNode metricNode = this.buildMetricName();
        // The counter name comes from counterType, so two definitions with the same path but
        // different counter types give different requests.
        ApiRequest apiRequest = new ApiRequest(metricNode, CounterUtil.toCounterName(this.counterType));
        // The guard avoids building the concatenated trace string when trace logging is off.
        if (logger.isTraceEnabled()) {
            logger.trace(messages[2] + apiRequest + "");
        }
        return MetricFactory.create(apiRequest.build(), this.counterType);
    }

    protected MetricNode buildMetricName() {
        MetricNode metricNode = new MetricNode(MetricConstants.ROOT);
        metricNode.add(messages[1]);
        metricNode.add(messages[0]);
        // With a matching filter and name "orders", the path is ROOT / messages[1] / messages[0] /
        // orders; without a match, the last segment is exitPointType.toString(); when
        // AgentFlags.flowControl is nonzero, a matched name is followed by the type segment as
        // well.
        if (this.provider.matches(this.exitPointType, this.name)) {
            metricNode.add(this.name);
            if (AgentFlags.flowControl == 0) return metricNode;
        }
        metricNode.add(this.exitPointType.toString());
        return metricNode;
    }

    @Override
    public void reset() {
        // Afterwards type, name and counter type are all null, so buildMetricName and createMetric
        // need them set again before use.
        this.name = null;
        this.exitPointType = null;
        this.counterType = null;
        this.enabled = false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    // Flips the first character of single-character encoded constants.
    private static char[] decodeToChars(String string) {
        char[] cArray = string.toCharArray();
        if (cArray.length == 1) {
            int n = 0;
            cArray[n] = (char)(cArray[n] ^ 0x62);
        }
        return cArray;
    }

    // XOR-decodes an encoded string constant with a five-character key.
    private static String decode(char[] cArray) {
        int n = cArray.length;
        for (int i = 0; i < n; ++i) {
            int n2 = i;
            cArray[n2] = (char)(cArray[n2] ^ (int)(i % 5 == 0 ? 57 : (i % 5 == 1 ? 100 : (i % 5 == 2 ? 11 : (i % 5 == 3 ? 82 : 98)))));
        }
        return new String(cArray).intern();
    }
}
