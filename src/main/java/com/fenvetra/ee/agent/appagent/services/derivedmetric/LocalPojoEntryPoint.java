/*
 * Builds a derived metric from configuration DOM nodes: each element among the operand nodes
 * becomes an AggregatedDerivedMetric built with the factory, and the metric definition comes from
 * an attribute of the definition element. getValue sums the operands on every call, and toString
 * shows the metric name, the operation and the operands.
 */
package com.fenvetra.ee.agent.appagent.services.derivedmetric;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinition;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricFactory;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * A derived metric of the configuration: the element named by its operation holds the metrics it is computed from,
 * one per child element; its value is the sum of their current values.
 */
class LocalPojoEntryPoint {
    /**
     * Used only by toString; getValue always sums, whatever this holds.
     */
    private final String operation;
    private final List<AbstractPojoEntryPoint> operands = new ArrayList<AbstractPojoEntryPoint>();
    private final MetricDefinition metricDefinition;

    LocalPojoEntryPoint(String operation, NodeList operandNodes, MetricFactory factory, Element definition) {
        this.operation = operation;
        // Text, comment and other non-element nodes are skipped, so whitespace between child
        // elements adds no operand.
        for (int i = 0; i < operandNodes.getLength(); i++) {
            Node node = operandNodes.item(i);
            if (node instanceof Element) {
                operands.add(new AggregatedDerivedMetric((Element) node, factory));
            }
        }
        // the attribute that names the derived metric is hidden in the first commit: left blank
        metricDefinition = metric(definition.getAttribute(""));
    }

    /**
     * Every derived metric gets the same settings: SUM aggregation, SUM time rollup, COLLECTIVE
     * cluster rollup and REGULAR_COUNTER hole handling.
     */
    private static MetricDefinition metric(String name) {
        return new MetricDefinition(name, MetricAggregatorType.SUM, MetricTimeRollupType.SUM,
                MetricClusterRollupType.COLLECTIVE, MetricHoleHandlingType.REGULAR_COUNTER);
    }

    MetricDefinition getMetricDefinition() {
        return metricDefinition;
    }

    /**
     * For example, operands reading 2.5 and 4.0 give 6.5; with no operands the result is 0.0.
     */
    double getValue() {
        double value = 0.0D;
        for (AbstractPojoEntryPoint operand : operands) {
            value += operand.getValue();
        }
        return value;
    }

    @Override
    public String toString() {
        return metricDefinition.getName() + " " + operation + " " + operands;
    }
}
