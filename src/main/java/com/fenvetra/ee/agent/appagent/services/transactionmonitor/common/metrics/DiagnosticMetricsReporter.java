/*
 * Feeds transaction and application-diagnostic metrics into MetricCounters built from the agent's
 * metric service. Transaction paths add to fixed counters and skip disabled or ignored
 * transactions. Diagnostic paths map the data type to a metric name, build a MetricDescriptor from
 * counter type, name and a number, then get or create an aggregator and add to it. Creation
 * failures are logged and return null; recordMetric, unregisterMetric and resetMetric check for
 * that and drop the value. startCollection and stopCollection switch the shared counters on and
 * off.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMetricsSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorSubsystem;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCreationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregationException;
import com.fenvetra.util.org.apache.log4j.Logger;

public class DiagnosticMetricsReporter implements ErrorSubsystem {

    private static final Logger logger = Logger.getLogger(decodeString(toCharBuffer("")));

    private static final int DISABLED_FLAG = 0;
    private static final int ENABLED_FLAG = 1;
    /**
     * Holds every counter this reporter writes to; each record method goes through it.
     */
    private final MetricCounters counters;

    public DiagnosticMetricsReporter(AgentContext agentContext) {
        this.counters = new MetricCounters(agentContext.getMetricService());
    }

    /**
     * Enable metric reporting.
     */
    public void startCollection() {
        counters.enable();
    }

    /**
     * Disable metric reporting.
     */
    public void stopCollection() {
        counters.disable();
    }

    /**
     * Record the basic stats for the current sample.
     *
     * @param duration    The duration of the transaction.
     * @param txInfo      The transaction to record.
     */
    public void recordTransactionStats(int duration, TransactionContext2 txInfo) {
        // Disabled or ignored transactions contribute nothing. For example, two accepted
        // transactions of 100 and 300 add two samples of 1 and record response times of 100 and
        // 300.
        if (!txInfo.isDisabled() && !txInfo.isIgnored()) {

            // Add one sample to the counter
            counters.getSampleCounter().record(1L, true);

            // Add this Tx's value to the Tx counter
            counters.getResponseTimeCounter().record(duration, true);


            // Marked transactions also raise the occurrence counter by one, through
            // recordOccurrence.
            if (txInfo.isMarked()) {
                recordOccurrence();
            }

            // Thread stats are added only when the transaction carries them.
            if (txInfo.hasThreadMetrics()) {
                counters.getStallCounter().add(txInfo.getStallCount());
                counters.getStallTimeCounter().add(txInfo.getStallTime());
                counters.getWaitCounter().add(txInfo.getWaitCount());
                counters.getWaitTimeCounter().add(txInfo.getWaitTime());
                counters.getRunCounter().add(txInfo.getRunCount());
                counters.getRunTimeCounter().add(txInfo.getRunTime());
            }
        }
    }

    /**
     * Record the sample count for the current sample.
     *
     * @param sampleCount The sample count.
     */
    public void recordSampleCount(int sampleCount) {
        counters.getSampleCountCounter().add(sampleCount);
    }

    public void recordOccurrence() {
        counters.getOccurrenceCounter().add(1L);
    }

    private String metricNameFor(ApplicationDiagnosticDataType diagnosticDataType) {
        // Each comparison starts from the constant, so a null type matches nothing and reaches the
        // IllegalArgumentException rather than a NullPointerException.
        if (ApplicationDiagnosticDataType.TRACKED_OBJECT.equals(diagnosticDataType)) {
            return decodedStrings[5];
        } else if (ApplicationDiagnosticDataType.MEMORY.equals(diagnosticDataType)) {
            return decodedStrings[6];
        } else if (ApplicationDiagnosticDataType.COLLECTIONS.equals(diagnosticDataType)) {
            return decodedStrings[3];
        }

        // Any type other than the three above fails here, and no record method catches it, so the
        // exception reaches their callers.
        throw new IllegalArgumentException(decodedStrings[4] + diagnosticDataType);
    }

    public void recordCollectionSize(ApplicationDiagnosticDataType diagnosticDataType, long value, long field) {
        // Here value is the number stored in the descriptor and field is the amount added. For
        // example, recordCollectionSize(COLLECTIONS, 42, 7) adds 7 to the COLLECTION_SIZE counter
        // keyed by the collections name and 42.
        recordMetric(metricNameFor(diagnosticDataType), value, field, BTPerformanceCounterType.COLLECTION_SIZE);
    }

    public void recordDeepSize(ApplicationDiagnosticDataType diagnosticDataType, long value, long field) {
        recordMetric(metricNameFor(diagnosticDataType), value, field, BTPerformanceCounterType.DEEP_SIZE);
    }

    public void recordGrowthFactor(ApplicationDiagnosticDataType diagnosticDataType, long value, long field) {
        recordMetric(metricNameFor(diagnosticDataType), value, field, BTPerformanceCounterType.GROWTH_FACTOR);
    }

    public void recordShallowSize(ApplicationDiagnosticDataType diagnosticDataType, long value, long field) {
        recordMetric(metricNameFor(diagnosticDataType), value, field, BTPerformanceCounterType.SHALLOW_SIZE);
    }

    public void recordShallowSizeSample(ApplicationDiagnosticDataType diagnosticDataType, long value) {
        // Sample variants submit a descriptor instead of adding a value, and they have no null
        // check like the one in recordMetric.
        submitMetric(metricNameFor(diagnosticDataType), value, BTPerformanceCounterType.SHALLOW_SIZE);
    }

    public void recordInstanceCount(ApplicationDiagnosticDataType diagnosticDataType, long value, long field) {
        recordMetric(metricNameFor(diagnosticDataType), value, field, BTPerformanceCounterType.INSTANCE_COUNT);
    }

    public void recordInstanceCountSample(ApplicationDiagnosticDataType diagnosticDataType, long value) {
        submitMetric(metricNameFor(diagnosticDataType), value, BTPerformanceCounterType.INSTANCE_COUNT);
    }

    /** Reports what the instance count and size counters of an object dropped from monitoring hold. */
    public void unregisterMetric(ApplicationDiagnosticDataType diagnosticDataType, Long value) {
        // value is unboxed into the descriptor, so a null Long throws NullPointerException;
        // getOrCreateCounter may create either counter just so it can be flushed.
        for (BTPerformanceCounterType type : new BTPerformanceCounterType[]{BTPerformanceCounterType.INSTANCE_COUNT, BTPerformanceCounterType.SHALLOW_SIZE}) {
            MetricAggregator counter = getOrCreateCounter(metricNameFor(diagnosticDataType), value, type);
            if (counter != null) {
                counter.flush();
            }
        }
    }

    /** Clears the instance count and size counters of an object dropped from monitoring. */
    public void resetMetric(ApplicationDiagnosticDataType diagnosticDataType, Long value) {
        // Same two counter types as unregisterMetric, but each one is reset rather than flushed; a
        // null value fails in the same way.
        for (BTPerformanceCounterType type : new BTPerformanceCounterType[]{BTPerformanceCounterType.INSTANCE_COUNT, BTPerformanceCounterType.SHALLOW_SIZE}) {
            MetricAggregator counter = getOrCreateCounter(metricNameFor(diagnosticDataType), value, type);
            if (counter != null) {
                counter.reset();
            }
        }
    }

    public void recordErrorsPerMinute(long value, int field) {
        // Uses a fixed metric name instead of a data-type mapping; the int field is widened to
        // long before it is added.
        recordMetric(decodedStrings[2], value, field, BTPerformanceCounterType.ERRORS_PER_MIN);
    }

    public void recordLoadCounter(TransactionContext2 txInfo) {
        // Load, queue and pool counters share the same disabled-or-ignored gate as
        // recordTransactionStats.
        if (!txInfo.isDisabled() && !txInfo.isIgnored()) {
            counters.getLoadCounter().add(1L);
        }
    }

    public void recordQueueCounter(TransactionContext2 txInfo) {
        if (!txInfo.isDisabled() && !txInfo.isIgnored()) {
            counters.getQueueCounter().add(1L);
        }
    }

    public void recordPoolCounter(TransactionContext2 txInfo) {
        if (!txInfo.isDisabled() && !txInfo.isIgnored()) {
            counters.getPoolCounter().add(1L);
        }
    }

    /**
     * Pending, long-value and flush counters have no transaction gate, so every call counts.
     */
    public void recordPendingCount() {
        counters.getPendingCounter().add(1L);
    }

    public void recordLongValue(long longValue) {
        counters.getLongValueCounter().add(longValue);
    }

    public void recordFlush() {
        counters.getFlushCounter().add(1L);
    }

    /**
     * Adds the same six thread counters as recordTransactionStats but without the
     * disabled-or-ignored check, so it accepts any source that has thread metrics.
     */
    public void recordMetricsSource(TransactionMetricsSource txInfo) {
        if (txInfo.hasThreadMetrics()) {
            counters.getStallCounter().add(txInfo.getStallCount());
            counters.getStallTimeCounter().add(txInfo.getStallTime());
            counters.getWaitCounter().add(txInfo.getWaitCount());
            counters.getWaitTimeCounter().add(txInfo.getWaitTime());
            counters.getRunCounter().add(txInfo.getRunCount());
            counters.getRunTimeCounter().add(txInfo.getRunTime());
        }
    }

    private void recordMetric(String metricName, long value, long metricValue, BTPerformanceCounterType type) {
        // Adding is skipped when the counter could not be created; the failure has already been
        // logged.
        MetricAggregator diagCounter = getOrCreateCounter(metricName, value, type);
        if (diagCounter != null) {
            diagCounter.add(metricValue);
        }
    }

    /**
     * Returns the deep size counter for the given diagnostic data type.
     */
    public MetricAggregator deepSizeCounter(ApplicationDiagnosticDataType diagnosticDataType, long value) {
        // May return null when the counter cannot be created, so callers must check the result.
        return getOrCreateCounter(metricNameFor(diagnosticDataType), value, BTPerformanceCounterType.DEEP_SIZE);
    }

    /**
     * Returns the collection size counter for the given diagnostic data type.
     */
    public MetricAggregator collectionSizeCounter(ApplicationDiagnosticDataType diagnosticDataType, long value) {
        return getOrCreateCounter(metricNameFor(diagnosticDataType), value, BTPerformanceCounterType.COLLECTION_SIZE);
    }

    public MetricAggregator getOrCreateCounter(String metricName, long lineNumber, final BTPerformanceCounterType performanceCounterType) {
        // A new descriptor is built on every call; getOrCreate returns the counter for its type,
        // name and number.
        final MetricDescriptor metricDescriptor = new MetricDescriptor(performanceCounterType, metricName, lineNumber);

        try {
            return counters.getOrCreate(metricDescriptor);
        } catch (MetricCreationException e) {
            logger.warn(decodedStrings[0] + metricDescriptor.toString() + "" + e);
        } catch (MetricAggregationException e) {
            logger.warn(decodedStrings[1] + metricDescriptor.toString() + "" + e);
        }

        return null;
    }

    protected void submitMetric(String metricName, long lineNumber, final BTPerformanceCounterType performanceCounterType) {
        final MetricDescriptor metricDescriptor = new MetricDescriptor(performanceCounterType, metricName, lineNumber);
        // Unlike getOrCreateCounter, nothing here catches exceptions, so anything thrown by submit
        // reaches the caller.
        counters.submit(metricDescriptor);
    }

    public void recordQueueSample(int duration, TransactionContext2 txInfo) {
        // Queue samples obey the same disabled-or-ignored gate.
        if (!txInfo.isDisabled() && !txInfo.isIgnored()) {
            // Add this Tx's value to the Tx counter
            counters.getQueueSampleCounter().record(duration, true);
        }
    }

    /**
     * The three thread-state counts are added as given, with no gate.
     */
    public void recordActiveCount(int sampleCount) {
        counters.getActiveThreadCounter().add(sampleCount);
    }

    public void recordIdleCount(int sampleCount) {
        counters.getIdleThreadCounter().add(sampleCount);
    }

    public void recordWaitCount(int sampleCount) {
        counters.getWaitingThreadCounter().add(sampleCount);
    }

    /**
     * Entries 0 and 1 prefix the two warnings, 2 is the errors-per-minute metric name, 3, 5 and 6
     * are the data-type metric names, and 4 prefixes the unsupported-type error.
     */
    private final static String[] decodedStrings = {
            decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")),
    };

    // First step of decoding an obfuscated string constant
    private static char[] toCharBuffer(String s) {
        char[] ch = s.toCharArray();
        if(ch.length == 1) {
            // A single-character input gets an extra XOR with '#' before the mask pass.
            ch[0] ^= '#';
        }
        return ch;
    }

    // Second step of decoding an obfuscated string constant
    private static String decodeString(char ch[]) {
        int mask[]={56,100,23,33,35};
        // Each character is XORed with mask[i % 5], cycling through the five values.
        for (int i=0;ch.length>i;i++) {
            ch[i] = (char) (ch[i] ^ mask[i % 5]);
        }
        return new String(ch).intern();
    }
}
