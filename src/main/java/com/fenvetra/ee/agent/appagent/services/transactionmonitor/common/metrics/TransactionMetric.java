/*
 * A metric for one performance counter of a transaction, identified by counter id, counter type
 * and an optional label. buildRequest lays out the shared root path (a fixed segment, the counter
 * id, then the label when there is one), which toMetric wraps in an ExitCallReport named by the
 * counter type and which subclasses extend. getMetrics yields no extra metrics at this level. The
 * active flag gates pooling in subclasses, and clearFields, reached through reset and through
 * subclass recycling, zeroes every field except the filter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.matchrule.ExitCallReport;
import com.fenvetra.matchrule.MetricConstants;
import com.fenvetra.matchrule.MetricReportBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricData;
import com.fenvetra.ee.agent.util.Metric;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.collections.CollectionEquality;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TransactionMetric implements Metric {
   private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));
   /**
    * Shared empty array, so getMetrics returns without allocating.
    */
   private static final MetricData[] EMPTY_METRICS = new MetricData[0];
   protected long counterId;
   protected BTPerformanceCounterType counterType;
   protected boolean active = false;
   protected String label;
   /**
    * Fetched once at construction and left alone by clearFields, so a pooled subclass instance
    * keeps using it.
    */
   protected final TransactionFilter filter;
   private static final String[] strings = new String[]{decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

   public TransactionMetric(long counterId, String label, BTPerformanceCounterType counterType) {
      this.counterId = counterId;
      this.counterType = counterType;
      this.label = label;
      this.filter = TransactionFilter.getInstance();
   }

   public long getCounterId() {
      return this.counterId;
   }

   public BTPerformanceCounterType getCounterType() {
      return this.counterType;
   }

   /**
    * Segments go in this order: strings[2], then the counter id under strings[1], then the label
    * under strings[3] only when it is non-null. For example, id 42 with no label gives a
    * two-segment path. TransactionMonitorService4.labelsEnabled is read but does not change the
    * result.
    */
   protected MetricReportBuilder buildRequest() {
      MetricReportBuilder metricId = new MetricReportBuilder(MetricConstants.ROOT);
      metricId.add(strings[2]);
      metricId.add(strings[1], String.valueOf(this.counterId));
      if(null != this.label) {
         boolean f = TransactionMonitorService4.labelsEnabled;
         if(this.label != null) {
            metricId.add(strings[3], this.label);
         }
      }

      return metricId;
   }

   public MetricData[] getMetrics() {
      return EMPTY_METRICS;
   }

   /**
    * The report's text is built for logging only when trace is enabled.
    */
   public MetricData toMetric() {
      MetricReportBuilder metricId = this.buildRequest();
      ExitCallReport er = new ExitCallReport(metricId, CounterUtil.typeName(this.counterType));
      if(logger.isTraceEnabled()) {
         logger.trace(strings[4] + er + "");
      }

      MetricData m = MetricFactory.create(er.build(), this.counterType);
      return m;
   }

   /**
    * Uses only the counter type and the label, not counterId. Metrics that differ only by id
    * therefore share a hash while still comparing unequal.
    */
   public int hashCode() {
      int result = EnumUtil.hashOf(this.counterType);
      if(null != this.label) {
         result = 37 * result + this.label.hashCode();
      }

      return result;
   }

   /**
    * Checks the counter id first, then the counter type by reference, then the labels through
    * CollectionEquality.equal.
    */
   public boolean equals(Object oth) {
      if(!(oth instanceof TransactionMetric)) {
         return false;
      } else {
         TransactionMetric othMetric = (TransactionMetric)oth;
         if(this.counterId != othMetric.getCounterId()) {
            return false;
         } else if(this.counterType != othMetric.getCounterType()) {
            return false;
         } else if(!CollectionEquality.equal(this.label, othMetric.label)) {
            return false;
         } else {
            return true;
         }
      }
   }

   public String toString() {
      return strings[0] + EnumUtil.nameOf(this.counterType, this.counterType) + "";
   }

   /**
    * Does nothing at this level; ExitPointMetric overrides it to return instances to its
    * per-thread pool.
    */
   public void recycle() {
   }

   /**
    * Setting active to false means a cleared instance is not pooled again by
    * ExitPointMetric.recycle until setEnabled(true) is called.
    */
   protected void clearFields() {
      this.counterId = 0L;
      this.counterType = null;
      this.label = null;
      this.active = false;
   }

   public void reset() {
      this.clearFields();
   }

   public void setEnabled(boolean active) {
      this.active = active;
   }

   public boolean isEnabled() {
      return this.active;
   }

   /**
    * A one-char input is XORed here with 44 and then again in decodeString with the position-0 key
    * 79.
    */
   private static char[] decodeChars(String str) {
      char[] chars = str.toCharArray();
      if(chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 44);
      }

      return chars;
   }

   /**
    * Each char is XORed in place with one of five keys chosen by its position modulo 5, and the
    * result is interned.
    */
   private static String decodeString(char[] chars) {
      int length = chars.length;

      for(int i = 0; i < length; ++i) {
         switch(i % 5) {
         case 0:
            chars[i] = (char)(chars[i] ^ 79);
            break;
         case 1:
            chars[i] = (char)(chars[i] ^ 9);
            break;
         case 2:
            chars[i] = (char)(chars[i] ^ 94);
            break;
         case 3:
            chars[i] = (char)(chars[i] ^ 55);
            break;
         default:
            chars[i] = (char)(chars[i] ^ 44);
         }
      }

      return (new String(chars)).intern();
   }
}
