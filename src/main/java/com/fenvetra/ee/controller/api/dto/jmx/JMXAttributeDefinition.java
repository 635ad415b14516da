/*
 * Maps one MBean attribute to a metric. It holds the metric's name, a field name, an aggregator,
 * time and cluster rollup, hole handling and a getter chain, all as strings.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

public class JMXAttributeDefinition {
    private String mbeanAttributeName;
    private String metricName;
    private String fieldName;
    /**
     * The aggregator, rollup and hole settings are raw strings here, so no type check limits them
     * to the enum constants used by RawMetricIdentifier.
     */
    private String metricAggregatorType;
    private String metricTimeRollupType;
    private String metricClusterRollupType;
    private String metricHoleHandlingType;
    private String getterChain;

    public String getMbeanAttributeName() {
        return mbeanAttributeName;
    }

    public String getMetricName() {
        return metricName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getMetricAggregatorType() {
        return metricAggregatorType;
    }

    public String getMetricTimeRollupType() {
        return metricTimeRollupType;
    }

    public String getMetricClusterRollupType() {
        return metricClusterRollupType;
    }

    public String getMetricHoleHandlingType() {
        return metricHoleHandlingType;
    }

    public String getGetterChain() {
        return getterChain;
    }

}
