/*
 * Keeps the aggregators behind per-exit-point call, response-time and error metrics and feeds them
 * one call at a time. reportExitPoint looks up or creates an ExitPointMetricSet, then records one
 * call, the given returnCode as the response-time sample and, when error is set, one error. Exit
 * points that the transaction filter accepts get their own set, keyed by name in a concurrent map.
 * All others share one set per exit point type, held in an array indexed by the type's ordinal.
 * clearMetrics resets the sets in that array and empties it while holding the array's lock.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorSubsystem;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionFilter;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCreationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricGenerator;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointTypes;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ExitPointMetricsRegistry implements ErrorSubsystem {
   private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));
   private MetricGenerator metricGenerator;
   private final TransactionFilter transactionFilter;
   /**
    * Indexed by exitPointType.ordinal(), with its length taken from
    * TransactionExitPointTypes.count(). The array object itself is the lock for stores and for
    * clearMetrics.
    */
   private volatile ExitPointMetricSet[] metricSets;
   /**
    * Keyed by name only, so two accepted exit point types that report the same name share one set.
    */
   private ConcurrentKeyedMap<String, ExitPointMetricSet> metricSetsByName;

   public ExitPointMetricsRegistry(MetricGenerator metricFactory) {
      this.metricSets = new ExitPointMetricSet[TransactionExitPointTypes.count()];
      this.metricSetsByName = new ConcurrentKeyedMap();
      this.metricGenerator = metricFactory;
      this.transactionFilter = TransactionFilter.getInstance();
   }

   public void reportExitPoint(TransactionExitPointType exitPointType, String name, int returnCode, boolean error) throws MetricCreationException, MetricAggregationException {
      ExitPointMetricSet metricSet = this.getMetricSet(exitPointType, name);
      this.recordValues(metricSet, returnCode, error);
   }

   /**
    * Example: a failing call with returnCode 250 adds 1 to calls, 250 to response time and 1 to
    * errors. A successful call leaves errors untouched.
    */
   private void recordValues(ExitPointMetricSet metricSet, int returnCode, boolean error) {
      metricSet.callsAggregator().add(1L);
      metricSet.responseTimeAggregator().add(returnCode);
      if(error) {
         metricSet.errorsAggregator().add(1L);
      }

   }

   /**
    * Both branches can build a set that is then discarded. In the map branch, putIfAbsent keeps
    * whichever set was stored first and returns it. In the array branch, the lock and a second
    * null check keep the first stored set. By then, the losing set's three aggregators have
    * already been created through the generator.
    */
   private ExitPointMetricSet getMetricSet(TransactionExitPointType exitPointType, String name) throws MetricCreationException, MetricAggregationException {
      if(this.transactionFilter.accepts(exitPointType, name)) {
         ExitPointMetricSet metricSet = (ExitPointMetricSet)this.metricSetsByName.get(name);
         if(metricSet == null) {
            ExitPointMetricSet newMetricSet = this.createMetricSet(exitPointType, name);
            metricSet = (ExitPointMetricSet)this.metricSetsByName.putIfAbsent(name, newMetricSet);
            if(metricSet == null) {
               metricSet = newMetricSet;
            }
         }

         return metricSet;
      } else {
         // Names the filter does not accept share their type's set, so the name given by the first
         // caller becomes part of that set's metric definitions.
         int exitPointIndex = exitPointType.ordinal();
         if(this.metricSets[exitPointIndex] == null) {
            ExitPointMetricSet metricSet = this.createMetricSet(exitPointType, name);
            synchronized(this.metricSets) {
               if(this.metricSets[exitPointIndex] == null) {
                  this.metricSets[exitPointIndex] = metricSet;
               }
            }
         }

         return this.metricSets[exitPointIndex];
      }
   }

   /**
    * Creates three aggregators, one each for average response time, calls per minute and errors
    * per minute, and ties them to an ExitPointCallback that gets this registry twice and the exit
    * point type. If any creation throws, the exception propagates and no set is returned.
    */
   private ExitPointMetricSet createMetricSet(TransactionExitPointType exitPointType, String name) throws MetricCreationException, MetricAggregationException {
      MetricAggregator responseTimeAggregator = this.createAggregator(new ExitPointMetricDefinition(exitPointType, name, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME));
      MetricAggregator callsAggregator = this.createAggregator(new ExitPointMetricDefinition(exitPointType, name, BTPerformanceCounterType.CALLS_PER_MIN));
      MetricAggregator errorsAggregator = this.createAggregator(new ExitPointMetricDefinition(exitPointType, name, BTPerformanceCounterType.ERRORS_PER_MIN));
      ExitPointMetricSet metricSet = new ExitPointMetricSet(responseTimeAggregator, callsAggregator, errorsAggregator, new ExitPointCallback(this, this, exitPointType));
      return metricSet;
   }

   private MetricAggregator createAggregator(ExitPointMetricDefinition metricDefinition) throws MetricCreationException, MetricAggregationException {
      return this.metricGenerator.aggregatorFor(metricDefinition.createMetric());
   }

   /**
    * Holds the array's lock for the whole pass, so a store from getMetricSet waits until clearing
    * ends. Each non-null set is reset against the generator, then every slot is nulled so the next
    * report builds a fresh set. With controlFlag on, the loop stops after index 0, but the fill
    * still nulls all slots. The name-keyed map is left as it is.
    */
   public void clearMetrics() {
      int f = RuntimeFlags.controlFlag ? 1 : 0;
      synchronized(this.metricSets) {
         ExitPointMetricSet[] sets = this.metricSets;
         int length = sets.length;

         for(int index = 0; index < length; ++index) {
            ExitPointMetricSet exitPointMetric = sets[index];
            if(exitPointMetric != null) {
               exitPointMetric.reset(this.metricGenerator);
            }

            if(f != 0) {
               break;
            }
         }

         CollectionUtil.fill(this.metricSets, null);
      }
   }

   public void onRestart() {
   }

   private static char[] decodeChars(String str) {
      char[] chars = str.toCharArray();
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
            chars[i] = (char)(chars[i] ^ 78);
            break;
         case 1:
            chars[i] = (char)(chars[i] ^ 24);
            break;
         case 2:
            chars[i] = (char)(chars[i] ^ 23);
            break;
         case 3:
            chars[i] = (char)(chars[i] ^ 83);
            break;
         default:
            chars[i] = (char)(chars[i] ^ 26);
         }
      }

      return (new String(chars)).intern();
   }

   /**
    * Gives code in this package that holds a registry access to its private createAggregator.
    */
   static MetricAggregator createAggregatorFor(ExitPointMetricsRegistry registry, ExitPointMetricDefinition metricDefinition) throws MetricCreationException, MetricAggregationException {
      return registry.createAggregator(metricDefinition);
   }
}
