/*
 * Static helpers over business transactions. They report whether data gatherers are attached,
 * whether a POJO or POCO entry point is marked as a background task, and the TransactionMetric for
 * the current transaction, looked up by name in a MetricRegistry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.MetricRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetric;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;

public class TransactionUtils {
   /** @return true when data gatherers collect from every call of the business transaction */
   public static boolean isCaptureRequired(BusinessTransaction2 transaction) {
      long[] dataGathererIds = transaction.getDataGathererIds();
      // A null or empty id array means no capture.
      return dataGathererIds != null && dataGathererIds.length > 0;
   }

   public static boolean isBackgroundTaskEntry(BusinessTransaction2 transaction) {
      if (transaction.getEntryPointType() == TransactionEntryPointType.POJO || transaction.getEntryPointType() == TransactionEntryPointType.POCO) {
         if (transaction.getTransactionDefinition() != null) {
            // For these entry types the match point rule is cast to POJOMatchRule, so a rule of
            // another class would throw ClassCastException.
            POJOMatchRule matchPointRule = (POJOMatchRule)transaction.getTransactionDefinition().getMatchPointRule();
            if (matchPointRule != null && matchPointRule.isBackgroundTask()) {
               return true;
            }
         }
      }

      return false;
   }

   public static TransactionMetric getMetrics(MetricRegistry registry, AgentContext context) {
      // Needs a current context with transaction info; the metric is keyed by the transaction name
      // alone.
      return registry.getMetric(context.getCurrentContext().getTransactionInfo().getName());
   }

   public static TransactionMetric getMetricsAt(MetricRegistry registry, AgentContext context, long time) {
      // Same lookup as getMetrics, but asks the registry for the metric at the given time.
      return registry.getMetricAt(context.getCurrentContext().getTransactionInfo().getName(), time);
   }
}
