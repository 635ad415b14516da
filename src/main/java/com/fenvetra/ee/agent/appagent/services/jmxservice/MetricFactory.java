/*
 * Hands out JVM metrics that forward each value to the agent context under the full path string
 * built from their path and name. Plain metrics are cached by that string in a concurrent map, so
 * two requests for the same name share one Metric; createMetric wraps such a metric in a
 * MetricHandle. Cumulative metrics are built anew on every call, and each keeps its own last
 * total, so callers must keep the one they got.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.Metric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricHandle;
import com.fenvetra.matchrule.MetricPath;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes the JVM metrics: each reports under its path and name to the agent context, the same name giving the same
 * metric. A cumulative metric takes a running total and reports how much it grew since the last value.
 */
public class MetricFactory {

    private final Map<String, Metric> metrics = new ConcurrentHashMap<String, Metric>();

    public MetricHandle createMetric(MetricPath path, String name, final AgentContext agentContext) {
        final Metric metric = getMetric(path, name, agentContext);
        return new MetricHandle() {
            public void report(long value) {
                metric.report(value);
            }
        };
    }

    public MetricHandle createTopLevelMetric(String name, AgentContext agentContext) {
        return createMetric(new MetricPath(""), name, agentContext);
    }

    public Metric getMetric(MetricPath path, String name, final AgentContext agentContext) {
        final String fullName = new MetricPath(path, name).toPathString();
        Metric metric = metrics.get(fullName);
        if (metric == null) {
            metric = new Metric() {
                public void report(long value) {
                    agentContext.reportObservedMetric(fullName, value);
                }
            };
            metrics.put(fullName, metric);
        }
        return metric;
    }

    public Metric getCumulativeMetric(MetricPath path, String name, final AgentContext agentContext) {
        final String fullName = new MetricPath(path, name).toPathString();
        return new Metric() {
            // -1 marks that no total has been seen yet; totals are expected to be non-negative.
            private long last = -1;

            // synchronized keeps the read and the update of last together when two threads report.
            public synchronized void report(long total) {
                // The first total only sets last. A later total reports its growth: 100 then 150
                // reports 50. A total below last, such as a drop to 120, reports nothing and
                // becomes the new base.
                if (last >= 0 && total >= last) {
                    agentContext.reportSumMetric(fullName, total - last);
                }
                last = total;
            }
        };
    }
}
