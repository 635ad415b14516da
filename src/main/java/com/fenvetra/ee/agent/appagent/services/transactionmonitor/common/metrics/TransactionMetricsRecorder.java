/*
 * Records per-info-point call metrics into metric aggregators owned by a MetricRegistry built from
 * the agent's metric factory. Each InfoPointConfig carries its own PojoMetricAggregators set,
 * created on first use by createMetricSet and stored back on the config so later calls reuse it.
 * recordCall turns one call into recordMetrics input, which feeds call count, duration and error
 * count into the set's fixed aggregators. recordResponseTime and recordCallsPerMin instead keep
 * extra aggregators keyed by an aggregation name, each created on demand from a
 * PerformanceCounterKey. An invocation counter, cleared by resetMetrics, tells callers once more
 * than five invocations have been seen.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InfoPointMetricsRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoMetricAggregators;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.InfoPointConfig;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCreationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricNotFoundException;
import com.fenvetra.ee.controller.api.dto.InfoPointMetricDefinition;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Metric Aggregation infrastructure is used to aggregate metrics
 */
public class TransactionMetricsRecorder implements InfoPointMetricsRecorder {
    private static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));
    /**
     * Count reported for a single call, and for its error when one occurred.
     */
    private static final int UNIT_COUNT = 1;
    private final MetricRegistry registry;
    private final AgentContext kernel;
    /**
     * Raised only by incrementInvocations and set to zero by the constructor and resetMetrics.
     */
    private int invocationCount;
    private static final int WARMUP_THRESHOLD = 5;
    private static final String[] messages = {
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars(""))
    };

    public TransactionMetricsRecorder(AgentContext kernel) {
        this.kernel = kernel;
        registry = new MetricRegistry(kernel.getMetricFactory());
        invocationCount = 0;
    }

    /**
     * Clears the registry's metrics and the warm-up count, so isWarmedUp is false again until more
     * than five further increments.
     */
    public void resetMetrics() {
        registry.reset();
        invocationCount = 0;
    }

    public void flush() { }

    @Override
    public void recordCall(long duration, boolean errorOccurred, String infoPoint, InfoPointConfig ipp) {
        // One call reports 1 to calls per minute and 1 or 0 to errors per minute; for example, a
        // failed 40 ms call gives duration 40, calls 1 and errors 1.
        recordMetrics(duration, UNIT_COUNT, errorOccurred ? UNIT_COUNT : 0, infoPoint, ipp);
    }

    @Override
    public void recordMetrics(long duration, long callsPerMin, long errorsPerMin, String infoPoint, InfoPointConfig ipp) {
        PojoMetricAggregators ipMetrics = ipp.getMetricAggregators();
        // The first report for this config builds and attaches the aggregator set, so the reports
        // below have targets.
        if (ipMetrics == null) {
            if (logger.isTraceEnabled())
                logger.trace(messages[7] + infoPoint);
            ipMetrics = createMetricSet(infoPoint, ipp);
        }

        // The primary, secondary and quaternary slots hold calls per minute, average response time
        // and errors per minute, in the order createMetricSet passes them.
        ipMetrics.primaryAggregation.report(callsPerMin);
        ipMetrics.secondaryAggregation.report(duration);
        ipMetrics.quaternaryAggregation.report(errorsPerMin);
        // The trace path first logs identity hashes of the aggregators held on the config. It then
        // logs those of the aggregators the metric factory returns for the registry's metrics for
        // the same info point, so the two lines show whether they are the same objects.
        if (logger.isTraceEnabled()) {
            int cpmAggcode = System.identityHashCode(ipMetrics.primaryAggregation);
            int avgResTimeAggcode = System.identityHashCode(ipMetrics.secondaryAggregation);
            int epmAggcode = System.identityHashCode(ipMetrics.quaternaryAggregation);

            StringBuilder sb = new StringBuilder();
            sb.append(messages[13] + infoPoint);
            sb.append(messages[6]);
            sb.append(messages[11]).append(cpmAggcode).append(messages[12]);
            sb.append(messages[9]).append(avgResTimeAggcode).append(messages[12]);
            sb.append(messages[10]).append(epmAggcode);
            logger.trace(sb.toString());

            MetricData cpmMetricId = registry.getCallsPerMinuteMetric(infoPoint);
            MetricData avgResTimeMetricId = registry.getAverageResponseTimeMetric(infoPoint);
            MetricData epmMetricId = registry.getErrorsPerMinuteMetric(infoPoint);

            cpmAggcode = aggregationIdentityHash(cpmMetricId, kernel.getMetricFactory());
            avgResTimeAggcode = aggregationIdentityHash(avgResTimeMetricId, kernel.getMetricFactory());
            epmAggcode = aggregationIdentityHash(epmMetricId, kernel.getMetricFactory());

            sb = new StringBuilder();
            sb.append(messages[8] + infoPoint);
            sb.append(messages[11] + cpmAggcode).append(messages[12]);
            sb.append(messages[9] + avgResTimeAggcode).append(messages[12]);
            sb.append(messages[10] + epmAggcode);

            logger.trace(sb.toString());
        }
    }

    /**
     * Returns the identity hash of the factory's aggregator for the metric; when the factory
     * throws MetricNotFoundException, agg stays null and the result is 0.
     */
    private int aggregationIdentityHash(MetricData tmId, MetricFactory kernel) {
        MetricAggregator agg = null;
        try {
            agg = kernel.getAggregator(tmId);
        } catch (MetricNotFoundException e) {
            logger.trace(messages[15] + tmId.getName() + messages[16]);
        }
        return System.identityHashCode(agg);
    }

    private PojoMetricAggregators createMetricSet(String infoPoint, InfoPointConfig ipp) {
        // The third slot is left null; recordMetrics uses only the other three.
        final PojoMetricAggregators metrics = new PojoMetricAggregators(
                registry.getCallsPerMinuteAggregator(infoPoint),
                registry.getAverageResponseTimeAggregator(infoPoint),
                null,
                registry.getErrorsPerMinuteAggregator(infoPoint));
        // Stored on the config so later calls for this info point reuse the same aggregators
        // instead of asking the registry again.
        ipp.setMetricAggregators(metrics);
        return metrics;
    }

    /* Specific MetricAggregators below. */

    public MetricAggregator getAverageResponseTime(final String aggregationName, String infoPoint, final InfoPointConfig ipp) {
        PojoMetricAggregators metrics = ipp.getMetricAggregators();
        if (metrics == null) {
            metrics = createMetricSet(infoPoint, ipp);
        }

        // Named response-time aggregators are kept through the primary named accessors, while
        // recordCallsPerMin keeps its named ones through the secondary accessors.
        MetricAggregator aggregator = metrics.getPrimaryAggregation(aggregationName);
        PerformanceCounterKey counterKey = null;
        try {
            if (aggregator == null) {
                counterKey = new PerformanceCounterKey(
                        InfoPointPerformanceCounterType.AVERAGE_RESPONSE_TIME,
                        aggregationName,
                        infoPoint
                );

                // The qualifier is the aggregation name, so the metric path is labelled by that
                // name rather than by the counter type.
                aggregator = registry.createAggregator(counterKey);
                metrics.addPrimaryAggregation(aggregationName, aggregator);
            }
        } catch (MetricCreationException mce) {
            // On either exception the warning is logged, nothing is added to the set and null is
            // returned, so the next call tries to create the aggregator again.
            logger.warn(messages[1] + counterKey + "", mce);
        } catch (MetricAggregationException mae) {
            logger.warn(messages[0] + counterKey + "", mae);
        }
        return aggregator;
    }

    public void recordResponseTime(String aggregationName, long value, String infoPoint, InfoPointConfig ipp) {
        if (logger.isTraceEnabled())
            logger.trace(messages[14] + infoPoint + messages[3] + aggregationName);
        MetricAggregator metricAggregator = getAverageResponseTime(aggregationName, infoPoint, ipp);
        metricAggregator.report(value);
    }

    public void recordCallsPerMin(String aggregationName, long value, String infoPoint, InfoPointConfig ipp) {
        if (logger.isTraceEnabled())
            logger.trace(messages[2] + infoPoint + messages[3] + aggregationName);
        PojoMetricAggregators metrics = ipp.getMetricAggregators();
        if (metrics == null) {
            metrics = createMetricSet(infoPoint, ipp);
        }

        // counterKey is built only when no aggregator exists yet, so a warning raised while
        // reporting to an existing aggregator shows a null key.
        MetricAggregator metricAggregator = metrics.getSecondaryAggregation(aggregationName);
        PerformanceCounterKey counterKey = null;
        try {
            if (metricAggregator == null) {
                counterKey = new PerformanceCounterKey(
                        InfoPointPerformanceCounterType.CALLS_PER_MIN,
                        aggregationName,
                        infoPoint
                );
                metricAggregator = registry.createAggregator(counterKey);
                metrics.addSecondaryAggregation(aggregationName, metricAggregator);
            }
            // report sits inside the try, so exceptions of the caught types from it are logged
            // rather than passed to the caller.
            metricAggregator.report(value);
        } catch (MetricCreationException mce) {
            logger.warn(messages[1] + counterKey + "", mce);
        } catch (MetricAggregationException mae) {
            logger.warn(messages[0] + counterKey + "", mae);
        }

    }

    @Override
    public void registerDefinition(InfoPointMetricDefinition definition, String infoPoint) {
        if (logger.isTraceEnabled())
            logger.trace(messages[4] + definition + messages[5] + infoPoint);
        // Registration is left entirely to the registry; the recorder keeps nothing of the
        // definition.
        registry.registerDefinition(definition, infoPoint);
    }

    @Override
    public void registerTransaction(InfoPointConfig ipp) {
        if (logger.isTraceEnabled())
            logger.trace(messages[17] + ipp.getName());
        // The config is handed to the registry as is; its aggregator set is still built lazily by
        // the record methods.
        registry.registerTransaction(ipp);
    }

    /**
     * True from the sixth incrementInvocations on, since the count must exceed 5.
     */
    public boolean isWarmedUp() {
        return invocationCount > WARMUP_THRESHOLD;
    }

    public void incrementInvocations() {
        invocationCount++;
    }

    private static char[] toXorChars(String s) {
        char[] xors = s.toCharArray();
        // A one-char string gets an extra XOR with 120 before decodeString; other lengths pass
        // through unchanged.
        if (xors.length == 1) xors[0] ^= 48 + 72;
        return xors;
    }

    /**
     * XORs each char in place with the key for its position modulo 5 and interns the result.
     */
    private static String decodeString(char[] xors) {
        for (int i = 0; i < xors.length; i++) {
            xors[i] ^= keyForBlock(i % 5);
        }
        return new String(xors).intern();
    }

    private static int keyForBlock(int block) {
        int key;
        switch (block) {
            case 0:
                key = 108;
                break;
            case 1:
                key = 94;
                break;
            case 2:
                key = 1;
                break;
            case 3:
                key = 105;
                break;
            default:
                key = 120;
                break;
        }
        return key;
    }

}
