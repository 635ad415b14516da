/*
 * Adds amounts to the aggregator that a transaction's metric factory returns for a MetricTarget,
 * optionally marking the addition, and then recycles the target. Every method keeps the same
 * order: look up the aggregator with forTarget, add, then recycle. Creation and aggregation
 * failures are logged as warnings with the target's text and are not rethrown. In those cases
 * recycle is skipped, so the target still holds the values that the log message prints.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCreationException;
import com.fenvetra.util.org.apache.log4j.Logger;

public class MetricReporter {
   private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));
   public static final int ONE = 1;
   private static final String[] strings = new String[]{decodeString(decodeChars("")), decodeString(decodeChars(""))};

   /**
    * Adds 1. Recycling comes after the add, so if the lookup or add fails, target.toString() in
    * the handler still sees the target's values.
    */
   public void increment(BusinessTransaction2 transaction, MetricTarget target) {
      try {
         transaction.getMetricFactory().forTarget(target).add(1L);
         target.recycle();
      } catch (MetricCreationException e) {
         logger.warn(strings[0] + target.toString() + "", e);
      } catch (MetricAggregationException e) {
         logger.warn(strings[1] + target.toString() + "", e);
      }

   }

   /**
    * Delegates with an int 1, so the int overload runs and the addition is marked.
    */
   public void incrementAndMark(BusinessTransaction2 transaction, MetricTarget target) {
      this.incrementAndMark(transaction, target, 1);
   }

   /**
    * The int and long overloads differ only in the argument type passed to add. The amount goes
    * through unchanged, including zero or negative values.
    */
   public void incrementBy(BusinessTransaction2 transaction, MetricTarget target, int amount) {
      try {
         transaction.getMetricFactory().forTarget(target).add(amount);
         target.recycle();
      } catch (MetricCreationException e) {
         logger.warn(strings[0] + target.toString() + "", e);
      } catch (MetricAggregationException e) {
         logger.warn(strings[1] + target.toString() + "", e);
      }

   }

   public void incrementBy(BusinessTransaction2 transaction, MetricTarget target, long amount) {
      try {
         transaction.getMetricFactory().forTarget(target).add(amount);
         target.recycle();
      } catch (MetricCreationException e) {
         logger.warn(strings[0] + target.toString() + "", e);
      } catch (MetricAggregationException e) {
         logger.warn(strings[1] + target.toString() + "", e);
      }

   }

   /**
    * Passing true as the second add argument is the only difference from incrementBy.
    */
   public void incrementAndMark(BusinessTransaction2 transaction, MetricTarget target, long amount) {
      try {
         transaction.getMetricFactory().forTarget(target).add(amount, true);
         target.recycle();
      } catch (MetricCreationException e) {
         logger.warn(strings[0] + target.toString() + "", e);
      } catch (MetricAggregationException e) {
         logger.warn(strings[1] + target.toString() + "", e);
      }

   }

   public void incrementAndMark(BusinessTransaction2 transaction, MetricTarget target, int amount) {
      try {
         transaction.getMetricFactory().forTarget(target).add(amount, true);
         target.recycle();
      } catch (MetricCreationException e) {
         logger.warn(strings[0] + target.toString() + "", e);
      } catch (MetricAggregationException e) {
         logger.warn(strings[1] + target.toString() + "", e);
      }

   }

   /**
    * A one-char input is XORed here with 55 and then again in decodeString with the position-0 key
    * 100.
    */
   private static char[] decodeChars(String str) {
      char[] chars = str.toCharArray();
      if(chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 55);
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
            chars[i] = (char)(chars[i] ^ 100);
            break;
         case 1:
            chars[i] = (char)(chars[i] ^ 98);
            break;
         case 2:
            chars[i] = (char)(chars[i] ^ 48);
            break;
         case 3:
            chars[i] = (char)(chars[i] ^ 86);
            break;
         default:
            chars[i] = (char)(chars[i] ^ 55);
         }
      }

      return (new String(chars)).intern();
   }
}
