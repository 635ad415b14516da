package com.fenvetra.ee.agent.appagent.services.derivedmetric;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinition;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricNotFoundException;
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
 * one per child element (its text is the metric's name); its value is the sum of their current values.
 */
class LocalPojoEntryPoint {
    private final String operation;
    private final List<MetricData> operands = new ArrayList<MetricData>();
    private final MetricFactory factory;
    private final MetricDefinition metricDefinition;

    LocalPojoEntryPoint(String operation, NodeList operandNodes, MetricFactory factory, Element definition) {
        this.operation = operation;
        this.factory = factory;
        for (int i = 0; i < operandNodes.getLength(); i++) {
            Node node = operandNodes.item(i);
            if (node instanceof Element) {
                operands.add(metric(node.getTextContent().trim()));
            }
        }
        // the attribute that names the derived metric is hidden in the first commit: left blank
        metricDefinition = metric(definition.getAttribute(""));
    }

    private static MetricDefinition metric(String name) {
        return new MetricDefinition(name, MetricAggregatorType.SUM, MetricTimeRollupType.SUM,
                MetricClusterRollupType.COLLECTIVE, MetricHoleHandlingType.REGULAR_COUNTER);
    }

    MetricDefinition getMetricDefinition() {
        return metricDefinition;
    }

    /**
     * @throws MetricNotFoundException if a metric it is computed from has no aggregator
     */
    long getValue() throws MetricNotFoundException {
        long value = 0L;
        for (MetricData operand : operands) {
            value += factory.getAggregator(operand).getRawMetricValue().getValue();
        }
        return value;
    }

    @Override
    public String toString() {
        return metricDefinition.getName() + " " + operation + " " + operands;
    }
}
