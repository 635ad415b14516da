/*
 * Adapts the public metric and event reporting interface onto the agent's metric sink and event
 * sink. The average, sum and observed metric calls prepend a decoded prefix to the name.
 * reportMetric and publishEvent parse their string arguments into enums through EnumUtil before
 * forwarding. The four error and info event calls pass straight through. addSnapshotData attaches
 * data to the current transaction context of the transaction monitor's shared instance.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.appdynamics.apm.appagent.api.DataScope;
import com.appdynamics.apm.appagent.api.IMetricAndEventReporter;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.util.EnumUtil;

import java.util.Set;

/**
 * Wrapper class for reporting metrics and events.
 */
public class MetricEventReporter implements IMetricAndEventReporter {
    /**
     * Decoded once when the class loads; prepended by the average, sum and observed calls only,
     * not by reportMetric.
     */
    private static final String metricPrefix;

    private AgentContext metricSink;
	private AgentKernel eventSink;

    static {
        char[] chars = "".toCharArray();
        // The key depends on the position modulo 5, so index 6 uses 6 % 5 = 1, giving 82; each
        // character is XORed in place.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        metricPrefix = new String(chars).intern();
    }

	/**
	 * bcc is the metric sink and eventSink the event sink; both are kept for the reporter's
	 * lifetime.
	 */
	public MetricEventReporter(final AgentContext bcc, final AgentKernel eventSink) {
		this.metricSink = bcc;
		this.eventSink = eventSink;
	}

    /**
     * A name x reaches the sink as metricPrefix followed by x; the sum and observed calls below
     * build the name the same way.
     */
    public void reportAverageMetric(String metricName, long metricDataValue) {
        metricSink.reportAverageMetric(metricPrefix + metricName, metricDataValue);
    }

    public void reportSumMetric(String metricName, long metricDataValue) {
        metricSink.reportSumMetric(metricPrefix + metricName, metricDataValue);
    }

    public void reportObservedMetric(String metricName, long metricDataValue) {
        metricSink.reportObservedMetric(metricPrefix + metricName, metricDataValue);
    }

    /**
     * Unlike the three calls above, the name is forwarded without metricPrefix. Each of the three
     * type strings is parsed by EnumUtil.parse against its own enum, and the results are forwarded
     * as they are.
     */
    public void reportMetric(String metricName, long metricDataValue, String aggregatorType, String timeRollupType, String clusterRollupType) {
        MetricAggregatorType aggregator = EnumUtil.parse(MetricAggregatorType.class, aggregatorType);
        MetricTimeRollupType timeRollup = EnumUtil.parse(MetricTimeRollupType.class, timeRollupType);
        MetricClusterRollupType clusterRollup = EnumUtil.parse(MetricClusterRollupType.class, clusterRollupType);
        metricSink.reportMetric(metricName, metricDataValue, aggregator, timeRollup, clusterRollup);
    }

    public void publishErrorEvent(java.lang.String summary, java.util.Map<java.lang.String, java.lang.String> props, boolean immediate) {
        eventSink.publishErrorEvent(summary, props, immediate);
    }

    public void publishErrorEvent(java.lang.String summary, java.util.Map<java.lang.String, java.lang.String> props, java.lang.String source, boolean immediate) {
        eventSink.publishErrorEvent(summary, props, source, immediate);
    }

    public void publishInfoEvent(java.lang.String summary, java.util.Map<java.lang.String, java.lang.String> props) {
        eventSink.publishInfoEvent(summary, props);
    }

    public void publishInfoEvent(java.lang.String summary, java.util.Map<java.lang.String, java.lang.String> props, java.lang.String source) {
        eventSink.publishInfoEvent(summary, props, source);
    }

    /**
     * Severity and type strings are parsed into their enums by EnumUtil.parse; summary and props
     * pass unchanged.
     */
    public void publishEvent(java.lang.String summary, java.lang.String severity, java.lang.String type, java.util.Map<java.lang.String, java.lang.String> props) {
        NotificationSeverity s = EnumUtil.parse(NotificationSeverity.class, severity);
        EventType t = EnumUtil.parse(EventType.class, type);
        eventSink.publishEvent(summary, s, t, props);
    }

    /**
     * Returns false when there is no current context, or when the only requested scope is
     * SNAPSHOTS and snapshots are off for that transaction. Example: {SNAPSHOTS} with snapshots
     * off returns false, while {SNAPSHOTS} plus another scope is still passed to the context,
     * which decides the result.
     */
    public boolean addSnapshotData(String key, Object obj, Set<DataScope> scopes){
        //retrieve the business transaction context
        TransactionContext2 txContext = TransactionMonitorService4.getInstance().getCurrentContext();
        //if there is no bt, or the data is meant only for snapshots and snapshots are not enabled, ignore this merge operation
        if(txContext==null || (!txContext.isSnapshotEnabled() && scopes.size()==1 && scopes.contains(DataScope.SNAPSHOTS))) return false;
        return txContext.addSnapshotData(key, obj, scopes);
    }

}
