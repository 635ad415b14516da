/*
 * Defines an information point metric: the gatherer that supplies the value, how values roll up
 * over time, a name and a metric id. All four are read-only and null on a new instance.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

public class InfoPointMetricDefinition {
    private MethodInvocationDataGathererConfig methodDataGathererConfig;
    /**
     * AVERAGE, SUM or CURRENT, or null when unset.
     */
    private MetricTimeRollupType metricTimeRollupType;
    private String name;
    private String metricId;

    public MethodInvocationDataGathererConfig getMethodDataGathererConfig() {
        return methodDataGathererConfig;
    }

    public MetricTimeRollupType getMetricTimeRollupType() {
        return metricTimeRollupType;
    }

    public String getName() {
        return name;
    }

    public String getMetricId() {
        return metricId;
    }

}
