/*
 * A MetricsCallback that, when asked to update an ExitPointMetricSet, replaces its aggregators
 * with six new ones that the owner builds from socket queries. All six queries share the component
 * id, source list, exit point type, transaction name, body flag and tag held here. They differ
 * only in counter type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCreationException;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;

class SocketMetricsUpdater implements MetricsCallback {
   /**
    * The same list reference goes into every query; it is not copied here.
    */
   final List sources;
   final TransactionExitPointType exitPointType;
   final String transactionName;
   final boolean includeBody;
   final String tag;
   final MetricsOwner owner;

   SocketMetricsUpdater(MetricsOwner owner, List sources, TransactionExitPointType exitPointType, String transactionName, boolean includeBody, String tag) {
      this.owner = owner;
      this.sources = sources;
      this.exitPointType = exitPointType;
      this.transactionName = transactionName;
      this.includeBody = includeBody;
      this.tag = tag;
   }

   /**
    * The six aggregators go to setAggregators in the order read count, read time, read bytes,
    * write count, write time, write bytes, so this argument order has to match what setAggregators
    * takes. All six are created before the call, so if any creation throws, setAggregators is
    * never reached and the set keeps its old aggregators. The component id is fetched separately
    * for each query.
    */
   public void updateMetrics(ExitPointMetricSet metricSet) throws MetricCreationException, MetricAggregationException {
      metricSet.setAggregators(this.owner.createAggregator(new SocketMetricQuery(TransactionMonitorService4.getComponentId(), BTPerformanceCounterType.SOCKET_READ_COUNT, this.sources, this.exitPointType, this.transactionName, this.includeBody, this.tag, true)), this.owner.createAggregator(new SocketMetricQuery(TransactionMonitorService4.getComponentId(), BTPerformanceCounterType.SOCKET_READ_TIME, this.sources, this.exitPointType, this.transactionName, this.includeBody, this.tag, true)), this.owner.createAggregator(new SocketMetricQuery(TransactionMonitorService4.getComponentId(), BTPerformanceCounterType.SOCKET_READ_BYTES, this.sources, this.exitPointType, this.transactionName, this.includeBody, this.tag, true)), this.owner.createAggregator(new SocketMetricQuery(TransactionMonitorService4.getComponentId(), BTPerformanceCounterType.SOCKET_WRITE_COUNT, this.sources, this.exitPointType, this.transactionName, this.includeBody, this.tag, true)), this.owner.createAggregator(new SocketMetricQuery(TransactionMonitorService4.getComponentId(), BTPerformanceCounterType.SOCKET_WRITE_TIME, this.sources, this.exitPointType, this.transactionName, this.includeBody, this.tag, true)), this.owner.createAggregator(new SocketMetricQuery(TransactionMonitorService4.getComponentId(), BTPerformanceCounterType.SOCKET_WRITE_BYTES, this.sources, this.exitPointType, this.transactionName, this.includeBody, this.tag, true)));
   }
}
