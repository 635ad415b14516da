/*
 * Implements MetricReporter by building metric paths and capping how many distinct metric names
 * get reported. Each newly seen name is recorded in a global set and also under the
 * JmxAttributeMetric that produced it. That lets removeMetric free exactly that metric's names and
 * make room for new ones. Values go to the agent context with the metric's own aggregation and
 * rollup types.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.matchrule.ApiRequest;
import com.fenvetra.matchrule.MetricPathBuilder;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reports the values read by the JMX metric rules to the agent's metric side: a metric's name is its category,
 * the instance it was read from and the attribute's metric name. At most {@link #maxEntries} metrics are reported.
 */
public class JmxRuleLoader implements MetricReporter {

    private static final Logger logger = Logger.getLogger(JmxRuleLoader.class.getName());

    public static volatile int maxEntries = 500;

    private final AgentContext agentContext;
    private final Map<JmxAttributeMetric, Set<String>> namesByMetric = new ConcurrentHashMap<JmxAttributeMetric, Set<String>>();
    private final Set<String> names = ConcurrentHashMap.newKeySet();

    public JmxRuleLoader(AgentContext agentContext) {
        this.agentContext = agentContext;
    }

    public ApiRequest createMetricId(String category, String keyName, String metricName, JmxAttributeMetric metric) {
        // The path is the category, then the key name when it is not null, then the metric name as
        // the leaf.
        MetricPathBuilder node = new MetricPathBuilder(category);
        if (keyName != null) {
            node.add(keyName);
        }
        return new ApiRequest(node, metricName);
    }

    public void reportMetric(ApiRequest metricId, JmxAttributeMetric metric, long value) {
        String name = metricId.toMetricPath();
        // Known names are always reported, even at the limit; only a new name is refused. With
        // maxEntries 500 and 500 names held, a 501st name is dropped and logged at debug level
        // until removeMetric frees a slot.
        if (!names.contains(name)) {
            if (names.size() >= maxEntries) {
                if (logger.isDebugEnabled()) {
                    logger.debug("JMX metric limit " + maxEntries + " reached, not reporting " + name);
                }
                return;
            }
            names.add(name);
            Set<String> metricNames = namesByMetric.get(metric);
            if (metricNames == null) {
                metricNames = ConcurrentHashMap.newKeySet();
                namesByMetric.put(metric, metricNames);
            }
            metricNames.add(name);
        }
        agentContext.reportMetric(name, value, metric.getAggregatorType(), metric.getTimeRollupType(),
                metric.getClusterRollupType());
    }

    public void removeMetric(JmxAttributeMetric metric) {
        Set<String> metricNames = namesByMetric.remove(metric);
        if (metricNames != null) {
            names.removeAll(metricNames);
        }
    }
}
