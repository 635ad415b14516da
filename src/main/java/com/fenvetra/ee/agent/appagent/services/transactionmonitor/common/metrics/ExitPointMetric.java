/*
 * Describes one call that leaves a transaction (an exit point) as a TransactionMetric that also
 * carries the exit point type, an identifier, a value, an optional secondary value and a masked
 * flag. toMetric feeds buildRequestDetails, which extends the inherited buildRequest path with
 * identifier and value segments chosen by the transaction filter, the secondary value and
 * RuntimeFlags.controlFlag, and wraps that path in an ExitCallReport. getMetrics builds a separate
 * detailed-scope name from the value alone. Instances are reused per thread: create takes the
 * pooled instance when the thread has one, and recycle clears an active instance and puts it back.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.matchrule.ExitCallReport;
import com.fenvetra.matchrule.MetricConstants;
import com.fenvetra.matchrule.MetricReportBuilder;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricData;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.ThreadLocalStore;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ExitPointMetric extends TransactionMetric {
   private static Logger logger = Logger.getLogger(decodeString(decodeChars("")));
   protected TransactionExitPointType exitPointType;
   protected String identifier;
   protected String value;
   protected String secondaryValue;
   protected boolean masked;
   /**
    * One spare slot per thread as used here, since create and recycle only get and set a single
    * value; create empties the slot before handing the instance out, so one instance is not handed
    * to two callers on the same thread.
    */
   static final ThreadLocalStore<ExitPointMetric> pool = new ThreadLocalStore();
   private static final String[] strings = new String[]{decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

   /**
    * Leaves secondaryValue null, which sends buildRequestDetails into its filter-based branch.
    */
   public ExitPointMetric(long counterId, String label, BTPerformanceCounterType counterType, TransactionExitPointType exitPointType, String identifier, String value, boolean masked) {
      super(counterId, label, counterType);
      this.exitPointType = exitPointType;
      this.identifier = identifier;
      this.value = value;
      this.masked = masked;
   }

   public ExitPointMetric(long counterId, String label, BTPerformanceCounterType counterType, TransactionExitPointType exitPointType, String identifier, String value, String secondaryValue, boolean masked) {
      super(counterId, label, counterType);
      this.exitPointType = exitPointType;
      this.identifier = identifier;
      this.value = value;
      this.secondaryValue = secondaryValue;
      this.masked = masked;
   }

   public TransactionExitPointType getExitPointType() {
      return this.exitPointType;
   }

   public String getValue() {
      return this.value;
   }

   /**
    * Always returns a one-element array whose name is the detailed-scope path followed by the
    * counter type name. A masked value is added with the strings[8] prefix, so when controlFlag is
    * on, a masked value appears under both prefixes.
    */
   public MetricData[] getMetrics() {
      MetricReportBuilder metricId = new MetricReportBuilder(MetricConstants.DETAILED);
      if(this.masked) {
         metricId.add(strings[8] + this.value);
      }

      // the plain entry is only added for unmasked values unless the runtime flag is set
      if(!this.masked || RuntimeFlags.controlFlag) {
         metricId.add(strings[7] + this.value);
      }

      MetricData metricData = MetricFactory.create(metricId.buildName() + CounterUtil.typeName(this.counterType), this.counterType);
      MetricData[] results = new MetricData[]{metricData};
      return results;
   }

   public MetricData toMetric() {
      MetricReportBuilder metricId = this.buildRequestDetails();
      ExitCallReport er = new ExitCallReport(metricId, CounterUtil.typeName(this.counterType));
      if(logger.isTraceEnabled()) {
         logger.trace(strings[0] + er + "");
      }

      MetricData m = MetricFactory.create(er.build(), this.counterType);
      return m;
   }

   /**
    * Example: with no secondary value, a filter that accepts the type and identifier, and the flag
    * off, the path gets the identifier under strings[3] and then the value under strings[4], and
    * returns early. In every other case without a secondary value, the type's name goes under the
    * same strings[3] key, and the flag adds a second strings[3] segment. When secondaryValue is
    * set, it takes the place of both the identifier and the type name. The value segment comes
    * last in every branch.
    */
   protected MetricReportBuilder buildRequestDetails() {
      int f = RuntimeFlags.controlFlag ? 1 : 0;
      MetricReportBuilder metricId = this.buildRequest();
      String name;
      if(null == this.secondaryValue) {
         if(this.filter.accepts(this.exitPointType, this.identifier)) {
            metricId.add(strings[3], this.identifier);
            if(f == 0) {
               // A masked value is put through the strings[6] format with strings[5] as its first
               // argument instead of being added as it stands.
               name = this.masked?String.format(strings[6], new Object[]{strings[5], this.value}):this.value;
               metricId.add(strings[4], name);
               return metricId;
            }
         }

         metricId.add(strings[3], EnumUtil.nameOf(this.exitPointType, this.exitPointType));
         if(f != 0) {
            metricId.add(strings[3], String.valueOf(this.secondaryValue));
         }
      } else {
         metricId.add(strings[3], String.valueOf(this.secondaryValue));
      }

      name = this.masked?String.format(strings[6], new Object[]{strings[5], this.value}):this.value;
      metricId.add(strings[4], name);
      return metricId;
   }

   /**
    * Mixes the parent hash, the exit point type and the value with multiplier 37, and skips the
    * value step when it is null. Equal objects share the parent fields, the type and the value, so
    * they hash alike.
    */
   public int hashCode() {
      int result = 37 * 17 + super.hashCode();
      int result1 = 37 * result + EnumUtil.hashOf(this.exitPointType);
      if(this.value != null) {
         result1 = 37 * result1 + this.value.hashCode();
      }

      return result1;
   }

   /**
    * Equal only when the parent's counter id, type and label match, the exit point type is the
    * same reference and the values are equal. The identifier, secondary value and masked flag are
    * never compared.
    */
   public boolean equals(Object oth) {
      if(!(oth instanceof ExitPointMetric)) {
         return false;
      } else {
         ExitPointMetric othMetric = (ExitPointMetric)oth;
         if(!super.equals(othMetric)) {
            return false;
         } else if(this.exitPointType != othMetric.getExitPointType()) {
            return false;
         } else if(!this.value.equals(othMetric.getValue())) {
            return false;
         } else {
            return true;
         }
      }
   }

   public String toString() {
      return super.toString() + strings[1] + this.counterId + strings[2] + this.getValue() + "";
   }

   /**
    * When the thread has a pooled instance, every field the constructor takes is overwritten.
    * secondaryValue is not a parameter here, so it keeps the null that clearFields set before the
    * instance was pooled.
    */
   public static ExitPointMetric create(long counterId, String label, BTPerformanceCounterType counterType, TransactionExitPointType exitPointType, String identifier, String value, boolean masked) {
      ExitPointMetric etm = (ExitPointMetric)pool.get();
      if(etm == null) {
         return new ExitPointMetric(counterId, label, counterType, exitPointType, identifier, value, masked);
      } else {
         pool.set(null);
         etm.counterId = counterId;
         etm.label = label;
         etm.counterType = counterType;
         etm.exitPointType = exitPointType;
         etm.identifier = identifier;
         etm.value = value;
         etm.masked = masked;
         return etm;
      }
   }

   /**
    * Pools only an enabled instance, and only when this thread's slot is empty; otherwise the
    * instance is simply dropped. Clearing comes before pooling, so a pooled instance no longer
    * holds its counter id, counter type, label, exit type, value or secondary value.
    */
   public void recycle() {
      if(this.active && pool.get() == null) {
         this.clearFields();
         pool.set(this);
      }

   }

   protected void clearFields() {
      super.clearFields();
      this.secondaryValue = null;
      this.exitPointType = null;
      this.value = null;
   }

   /**
    * A one-char input is XORed here with 73 and then again in decodeString with the position-0 key
    * 65, so both keys apply to it.
    */
   private static char[] decodeChars(String str) {
      char[] chars = str.toCharArray();
      if(chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 73);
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
            chars[i] = (char)(chars[i] ^ 65);
            break;
         case 1:
            chars[i] = (char)(chars[i] ^ 16);
            break;
         case 2:
            chars[i] = (char)(chars[i] ^ 104);
            break;
         case 3:
            chars[i] = (char)(chars[i] ^ 94);
            break;
         default:
            chars[i] = (char)(chars[i] ^ 73);
         }
      }

      return (new String(chars)).intern();
   }
}
