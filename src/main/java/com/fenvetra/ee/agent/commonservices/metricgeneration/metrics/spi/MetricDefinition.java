/*
 * Adds no fields or behaviour to MetricData. It inherits equality by name alone, so a definition
 * and plain metric data with the same name compare equal, and lists of definitions are matched by
 * name.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

/**
 * A metric as it is registered with the controller.
 */
public class MetricDefinition extends MetricData {

    public MetricDefinition(String name, MetricAggregatorType aggregatorType, MetricTimeRollupType timeRollupType,
                            MetricClusterRollupType clusterRollupType, MetricHoleHandlingType holeHandlingType) {
        super(name, aggregatorType, timeRollupType, clusterRollupType, holeHandlingType);
    }
}
