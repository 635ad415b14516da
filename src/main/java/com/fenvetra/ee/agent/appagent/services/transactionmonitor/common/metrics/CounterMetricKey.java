/*
 * Builds a single reporting metric for one performance counter, named by a numeric counter id and
 * a counter type. toMetric starts a report path at the root constant and appends two fixed
 * segments from the static string table, the second carrying the id as text. It then hands the
 * builder to CounterUtil.createReport and passes the built report to MetricFactory with the same
 * counter type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.matchrule.MetricConstants;
import com.fenvetra.matchrule.MetricReportBuilder;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricData;

public class CounterMetricKey {
   private long counterId;
   private BTPerformanceCounterType counterType;
   /**
    * Filled once at class load through decodeString. toMetric adds index 1 as a bare segment and
    * uses index 0 as the key for the counter id segment.
    */
   private static final String[] strings = new String[]{decodeString(decodeChars("")), decodeString(decodeChars(""))};

   public CounterMetricKey(long counterId, BTPerformanceCounterType counterType) {
      this.counterId = counterId;
      this.counterType = counterType;
   }

   public MetricData toMetric() {
      MetricReportBuilder metricId = new MetricReportBuilder(MetricConstants.ROOT);
      metricId.add(strings[1]);
      metricId.add(strings[0], String.valueOf(this.counterId));
      MetricData m = MetricFactory.create(CounterUtil.createReport(metricId, this.counterType).build(), this.counterType);
      return m;
   }

   private static char[] decodeChars(String str) {
      char[] chars = str.toCharArray();
      return chars;
   }

   /**
    * XORs each char in place with one of five keys picked by its position modulo 5, so position 7
    * gets the same key as position 2. The array passed in is changed, and the result is interned
    * so equal strings share one instance.
    */
   private static String decodeString(char[] chars) {
      int length = chars.length;

      for(int i = 0; i < length; ++i) {
         switch(i % 5) {
         case 0:
            chars[i] = (char)(chars[i] ^ 98);
            break;
         case 1:
            chars[i] = (char)(chars[i] ^ 31);
            break;
         case 2:
            chars[i] = (char)(chars[i] ^ 118);
            break;
         case 3:
            chars[i] = (char)(chars[i] ^ 57);
            break;
         default:
            chars[i] = (char)(chars[i] ^ 24);
         }
      }

      return (new String(chars)).intern();
   }
}
