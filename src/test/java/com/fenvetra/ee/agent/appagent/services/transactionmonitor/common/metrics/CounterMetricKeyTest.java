/*
 * Checks the metric a CounterMetricKey turns into. Its name contains the node id and ends with the
 * counter type's name. Metrics from equal keys are equal, while a different node or counter type
 * makes them differ. The aggregator is SUM for the per-minute counters and AVERAGE for the average
 * response time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricData;
import org.junit.Test;

public class CounterMetricKeyTest {

   @Test
   public void nodeCounterMetricIsNamedByNodeAndCounterType() {
      MetricData metric = new CounterMetricKey(42L, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME).toMetric();
      assertTrue(metric.getName().contains("42"));
      assertTrue(metric.getName().endsWith("AVERAGE_RESPONSE_TIME"));
      // Equality is by value: a second key built the same way gives a separate but equal metric.
      assertEquals(metric, new CounterMetricKey(42L, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME).toMetric());
      assertNotEquals(metric, new CounterMetricKey(43L, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME).toMetric());
      assertNotEquals(metric, new CounterMetricKey(42L, BTPerformanceCounterType.CALLS_PER_MIN).toMetric());
   }

   @Test
   public void perMinuteCountersAreSummedAndOthersAveraged() {
      assertEquals(MetricAggregatorType.SUM, new CounterMetricKey(1L, BTPerformanceCounterType.CALLS_PER_MIN).toMetric().getAggregatorType());
      assertEquals(MetricAggregatorType.SUM, new CounterMetricKey(1L, BTPerformanceCounterType.ERRORS_PER_MIN).toMetric().getAggregatorType());
      assertEquals(MetricAggregatorType.AVERAGE, new CounterMetricKey(1L, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME).toMetric().getAggregatorType());
   }
}
