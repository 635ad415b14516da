/*
 * Holds a start time, a metric aggregator and a counter that starts as a ClockSource created with
 * -1L.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.util.javaspecific.ClockSource;
import com.fenvetra.ee.util.spi.LongCounter;

class AggregationSlot {
			long startTime;
			MetricAggregator aggregator;
			LongCounter counter=new ClockSource(-1L);
}
