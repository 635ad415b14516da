/*
 * Callers get an id once through createMetricId and pass it to reportMetric for each value;
 * removeMetric releases whatever was kept for that metric.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.matchrule.ApiRequest;

/**
 * Where the JMX collectors hand the values they read: the id of an attribute's metric, each value read for it,
 * and the metrics of a rule that was removed.
 */
public interface MetricReporter {

    ApiRequest createMetricId(String category, String keyName, String metricName, JmxAttributeMetric metric);

    void reportMetric(ApiRequest metricId, JmxAttributeMetric metric, long value);

    void removeMetric(JmxAttributeMetric metric);
}
