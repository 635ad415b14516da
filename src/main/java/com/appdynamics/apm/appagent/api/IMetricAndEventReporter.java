/*
 * Reports metrics as a name with a long value, either through a named aggregation or through the
 * general reportMetric. Error and info events take a summary, properties and an optional source,
 * and keyed data can be added to snapshots.
 */
package com.appdynamics.apm.appagent.api;

import java.util.Map;
import java.util.Set;

/**
 * Lets the monitored application report its own metrics and events, and add data to the current transaction.
 */
public interface IMetricAndEventReporter {

    void reportAverageMetric(String metricName, long value);

    void reportSumMetric(String metricName, long value);

    void reportObservedMetric(String metricName, long value);

    /**
     * The aggregator and rollup types are plain strings, so which values are accepted is up to the
     * implementation.
     */
    void reportMetric(String metricName, long value, String aggregatorType, String timeRollupType,
                      String clusterRollupType);

    void publishErrorEvent(String summary, Map<String, String> properties, boolean immediate);

    void publishErrorEvent(String summary, Map<String, String> properties, String source, boolean immediate);

    void publishInfoEvent(String summary, Map<String, String> properties);

    void publishInfoEvent(String summary, Map<String, String> properties, String source);

    void publishEvent(String summary, String severity, String type, Map<String, String> properties);

    /**
     * The scope set picks where the data is kept; DataScope has only SNAPSHOTS. A boolean result
     * is returned.
     */
    boolean addSnapshotData(String key, Object value, Set<DataScope> scopes);
}
