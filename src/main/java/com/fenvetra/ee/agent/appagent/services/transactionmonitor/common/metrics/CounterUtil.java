/*
 * Turns a counter type into the text used in metric paths and names, which is always the enum
 * constant's name. The path element, the counter name and the report suffix therefore always
 * match.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.matchrule.ExitCallReport;
import com.fenvetra.matchrule.MetricReportBuilder;

/** The name a counter type takes at the end of a metric path: the counter type's own name. */
public final class CounterUtil {

   private CounterUtil() {
   }

   public static String typeName(BTPerformanceCounterType counterType) {
      return counterType.name();
   }

   public static String toPathElement(BTPerformanceCounterType counterType) {
      return typeName(counterType);
   }

   public static String toCounterName(BTPerformanceCounterType counterType) {
      return typeName(counterType);
   }

   /**
    * The report pairs the given path builder with that same name.
    */
   public static ExitCallReport createReport(MetricReportBuilder path, BTPerformanceCounterType counterType) {
      return new ExitCallReport(path, typeName(counterType));
   }
}
