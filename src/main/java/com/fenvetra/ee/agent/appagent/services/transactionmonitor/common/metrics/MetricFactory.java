/*
 * Builds a named metric definition with no rollup settings, choosing the aggregation from the
 * counter type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinition;

/** Makes the metric of a counter: calls and errors per minute are summed, every other counter is averaged. */
public final class MetricFactory {

   private MetricFactory() {
   }

   public static MetricDefinition create(String name, BTPerformanceCounterType counterType) {
      // Only CALLS_PER_MIN and ERRORS_PER_MIN are summed. For example,
      // AVERAGE_RESPONSE_TIME_IN_NANOS, or a null type, is averaged.
      MetricAggregatorType aggregatorType = counterType == BTPerformanceCounterType.CALLS_PER_MIN || counterType == BTPerformanceCounterType.ERRORS_PER_MIN
            ? MetricAggregatorType.SUM : MetricAggregatorType.AVERAGE;
      return new MetricDefinition(name, aggregatorType, null, null, null);
   }
}
