/*
 * Declares the kernel's metric side. Values reported by name are kept while the side is enabled,
 * and they can be read both as a raw map and through a metric factory. Two notifiers carry
 * configuration events and the results of sends. AgentContextImpl is the implementation that
 * follows.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricFactory;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

import java.util.Map;

/**
 * The kernel's metric side: takes the metrics reported in the agent and keeps them by name while switched on.
 */
public interface AgentContext extends ConfigService {

    /**
     * @return the metric service whose switch the kernel turns
     */
    AgentContext getMetricService();

    /**
     * @return the metrics reported so far by name: {sum, count, last value}
     */
    Map<String, long[]> getMetricRegistry();

    /**
     * @return the factory of the aggregators whose samples go to this metric side
     */
    MetricFactory getMetricFactory();

    /**
     * @return where the parts that act once the metrics have been generated register
     */
    ConfigNotifier getConfigNotifier();

    /**
     * In AgentContextImpl, disabling drops new reports but keeps the values already collected.
     */
    void enable();

    void disable();

    void reportAverageMetric(String name, long value);

    void reportSumMetric(String name, long value);

    void reportObservedMetric(String name, long value);

    /**
     * The three shortcuts above fix the aggregation and rollups for a name, and this form lets the
     * caller choose them. In AgentContextImpl the first report of a name decides them, and later
     * reports do not change them.
     */
    void reportMetric(String name, long value, MetricAggregatorType aggregator, MetricTimeRollupType timeRollup,
                      MetricClusterRollupType clusterRollup);

    /**
     * @return what tells its observers the outcome ({@code MetricSendResult}) of each send of the metrics to the
     * controller
     */
    java.util.Observable getResultObservable();
}
