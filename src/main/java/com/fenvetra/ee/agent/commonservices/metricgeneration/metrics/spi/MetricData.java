/*
 * Immutable description of a metric: its name, its aggregator type and three rollup settings taken
 * from the controller API constants.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

/**
 * A metric by name, with how its values are aggregated and rolled up. Two metrics with the same name are the same.
 */
public class MetricData {

    private final String name;

    private final MetricAggregatorType aggregatorType;

    private final MetricTimeRollupType timeRollupType;

    private final MetricClusterRollupType clusterRollupType;

    private final MetricHoleHandlingType holeHandlingType;

    public MetricData(String name, MetricAggregatorType aggregatorType, MetricTimeRollupType timeRollupType,
                      MetricClusterRollupType clusterRollupType, MetricHoleHandlingType holeHandlingType) {
        this.name = name;
        this.aggregatorType = aggregatorType;
        this.timeRollupType = timeRollupType;
        this.clusterRollupType = clusterRollupType;
        this.holeHandlingType = holeHandlingType;
    }

    public String getName() {
        return name;
    }

    public MetricAggregatorType getAggregatorType() {
        return aggregatorType;
    }

    public MetricTimeRollupType getTimeRollupType() {
        return timeRollupType;
    }

    public MetricClusterRollupType getClusterRollupType() {
        return clusterRollupType;
    }

    public MetricHoleHandlingType getHoleHandlingType() {
        return holeHandlingType;
    }

    /**
     * Equality and hashing use only the name, so two metrics with the same name but different
     * types are one key in a map or set, and a MetricDefinition equals a MetricData of the same
     * name. The name must not be null, because both methods call into it.
     */
    public boolean equals(Object o) {
        return o instanceof MetricData && name.equals(((MetricData) o).name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    /**
     * For example, the name "calls" with SUM prints as "calls (SUM)".
     */
    public String toString() {
        return name + " (" + aggregatorType + ")";
    }
}
