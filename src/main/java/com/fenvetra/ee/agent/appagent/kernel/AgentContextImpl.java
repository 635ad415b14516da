package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ContextMetricFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricFactory;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

import java.util.Collections;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps, per metric name, the sum, the count and the last value of what was reported while switched on.
 */
class AgentContextImpl implements AgentContext {
    private final Map<String, long[]> metrics = new ConcurrentHashMap<String, long[]>();
    private volatile boolean enabled = true;
    private final MetricFactory metricFactory = new ContextMetricFactory(this);
    private volatile Observable resultObservable = new Observable();
    private final ConfigNotifier configNotifier = new ConfigNotifier();

    AgentContextImpl(IConfigManager configManager, AgentKernel eventService) {
    }

    public AgentContext getMetricService() {
        return this;
    }

    public Map<String, long[]> getMetricRegistry() {
        return Collections.unmodifiableMap(metrics);
    }

    public ConfigNotifier getConfigNotifier() {
        return configNotifier;
    }

    public MetricFactory getMetricFactory() {
        return metricFactory;
    }

    public Observable getResultObservable() {
        return resultObservable;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public void reportAverageMetric(String name, long value) {
        record(name, value);
    }

    public void reportSumMetric(String name, long value) {
        record(name, value);
    }

    public void reportObservedMetric(String name, long value) {
        record(name, value);
    }

    public void reportMetric(String name, long value, MetricAggregatorType aggregator, MetricTimeRollupType timeRollup,
                             MetricClusterRollupType clusterRollup) {
        record(name, value);
    }

    private void record(String name, long value) {
        if (!enabled) {
            return;
        }
        synchronized (metrics) {
            long[] m = metrics.get(name);
            if (m == null) {
                m = new long[3];
                metrics.put(name, m);
            }
            m[0] += value;
            m[1]++;
            m[2] = value;
        }
    }
}
