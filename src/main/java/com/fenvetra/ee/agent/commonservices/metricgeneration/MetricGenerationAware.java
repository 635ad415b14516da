package com.fenvetra.ee.agent.commonservices.metricgeneration;

import java.util.Observer;

/**
 * Observes the metric generation service, e.g. for {@link MetricGenerationEvents#GENERATION_COMPLETE}.
 */
public interface MetricGenerationAware extends Observer {
}
