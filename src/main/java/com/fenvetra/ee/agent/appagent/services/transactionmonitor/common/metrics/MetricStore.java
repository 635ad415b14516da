/*
 * Hands out one MetricAggregator per distinct MetricData, creating a ContextMetricAggregator over
 * the agent context the first time a metric is asked for and reusing it afterwards. All lookups go
 * through one concurrent map, and views from forTransaction share that map while stamping their
 * transaction id onto targets. Convenience methods build counter, segment and exit point metric
 * data from the current component id and a label, then resolve it through the same map.
 * recordExitPoint feeds one call into an exit point's four-metric set, and reportBackendMetric
 * adds one deferred value, logging failures instead of throwing them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMetricsSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCreationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The aggregators of the transaction and exit point metrics of this agent's component, one per metric, each handing
 * its samples on to the kernel's metric side.
 */
public class MetricStore implements com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricFactory {

    private static final Logger logger = Logger.getLogger(MetricStore.class.getName());

    private final AgentContext context;
    /**
     * Shared by this store and every view made by forTransaction, so an aggregator created through
     * any of them is seen by all.
     */
    private final ConcurrentHashMap<MetricData, MetricAggregator> aggregators;
    /**
     * Zero for the store built by the public constructor; only views from forTransaction carry a
     * real id.
     */
    private final long transactionId;

    public MetricStore(AgentContext context) {
        this(context, new ConcurrentHashMap<MetricData, MetricAggregator>(), 0L);
    }

    private MetricStore(AgentContext context, ConcurrentHashMap<MetricData, MetricAggregator> aggregators, long transactionId) {
        this.context = context;
        this.aggregators = aggregators;
        this.transactionId = transactionId;
    }

    /** This store as a business transaction reports to it: the targets reported through it carry the transaction's id. */
    public MetricStore forTransaction(long transactionId) {
        // Builds a view, not a copy: the same aggregators map is passed along, and only the id
        // differs.
        return new MetricStore(context, aggregators, transactionId);
    }

    public MetricAggregator createAggregator(MetricData metric) {
        return aggregatorFor(metric);
    }

    public MetricAggregator getAggregator(MetricData metric)
            throws com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricNotFoundException {
        MetricAggregator aggregator = aggregators.get(metric);
        // Unlike createAggregator, a lookup here never creates anything, so an unknown metric is
        // an error.
        if (aggregator == null) {
            throw new com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricNotFoundException(String.valueOf(metric));
        }
        return aggregator;
    }

    public MetricAggregator create(MetricData metric, MetricAggregator aggregator) {
        // Keeps the first aggregator registered for the metric. If one is already held, it is
        // returned and the argument is dropped.
        MetricAggregator known = aggregators.putIfAbsent(metric, aggregator);
        return known != null ? known : aggregator;
    }

    public void registerAggregator(MetricData metric, MetricAggregator aggregator) {
        // Replaces any aggregator already held for the metric, unlike create.
        aggregators.put(metric, aggregator);
    }

    public void unregisterAggregator(MetricData metric) {
        aggregators.remove(metric);
    }

    public void remove(MetricData metric) {
        aggregators.remove(metric);
    }

    /** Starts a new interval: what the aggregators kept is dropped. */
    public void beginMetrics() {
        // Resets in place rather than clearing the map, so aggregators already handed out stay the
        // ones in use.
        for (MetricAggregator aggregator : aggregators.values()) {
            aggregator.reset();
        }
    }

    public MetricAggregator metric(TransactionMetric metric) throws MetricCreationException, MetricAggregationException {
        MetricData data = metric.toMetric();
        // Metric data that cannot be built is reported as a creation failure rather than used as a
        // null key, which ConcurrentHashMap would reject.
        if (data == null) {
            throw new MetricCreationException(String.valueOf(metric));
        }
        return aggregatorFor(data);
    }

    public MetricAggregator forTarget(MetricTarget target) throws MetricCreationException, MetricAggregationException {
        // Writes the id into the caller's own target object before its data is built, so the
        // metric is named for this view's transaction.
        target.counterId = transactionId;
        return metric(target);
    }

    public MetricAggregator segmentMetric(MetricTarget segment) throws MetricCreationException, MetricAggregationException {
        // Leaves the target's counterId as it is, unlike forTarget.
        return metric(segment);
    }

    private MetricAggregator aggregatorFor(MetricData data) {
        // Tries a plain get first so a hit allocates nothing. On a miss, two threads may each
        // build an aggregator, but putIfAbsent keeps only the one stored first, and both threads
        // return that one.
        MetricAggregator aggregator = aggregators.get(data);
        if (aggregator == null) {
            aggregator = new ContextMetricAggregator(context, data);
            MetricAggregator known = aggregators.putIfAbsent(data, aggregator);
            if (known != null) {
                aggregator = known;
            }
        }
        return aggregator;
    }

    private MetricAggregator counter(String label, BTPerformanceCounterType counterType) {
        // Named by the current component id, the label and the counter type, so an equal label and
        // type always resolve to one aggregator.
        return aggregatorFor(new TransactionMetric(TransactionMonitorService4.getComponentId(), label, counterType).toMetric());
    }

    public MetricAggregator transactionCounter(String label) {
        // Uses the same counter type as callCounter, so both return the same aggregator for a
        // given label.
        return counter(label, BTPerformanceCounterType.CALLS_PER_MIN);
    }

    public MetricAggregator callCounter(String label) {
        return counter(label, BTPerformanceCounterType.CALLS_PER_MIN);
    }

    public MetricAggregator responseTimeMetric(String label) {
        // Uses the same counter type as responseTimeCounter, so both return the same aggregator
        // for a given label.
        return counter(label, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME);
    }

    public MetricAggregator responseTimeCounter(String label) {
        return counter(label, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME);
    }

    public MetricAggregator errorMetric(String label) {
        // Uses the same counter type as errorCounter, so both return the same aggregator for a
        // given label.
        return counter(label, BTPerformanceCounterType.ERRORS_PER_MIN);
    }

    public MetricAggregator errorCounter(String label) {
        return counter(label, BTPerformanceCounterType.ERRORS_PER_MIN);
    }

    public MetricAggregator concurrencyCounter(String label) {
        return counter(label, BTPerformanceCounterType.CONCURRENCY);
    }

    public MetricAggregator total() {
        // Labelled with null, so it always resolves to the one unlabelled async processing time
        // aggregator of the component.
        return counter(null, BTPerformanceCounterType.AVERAGE_ASYNC_PROCESSING_TIME);
    }

    public MetricAggregator segmentDuration(String label) {
        return counter(label, BTPerformanceCounterType.SEGMENT_DURATION);
    }

    public MetricAggregator segmentCpu(String label) {
        return counter(label, BTPerformanceCounterType.SEGMENT_CPU_TIME);
    }

    public MetricAggregator segmentWait(String label) {
        return counter(label, BTPerformanceCounterType.SEGMENT_WAIT_TIME);
    }

    public MetricAggregator segmentBlock(String label) {
        return counter(label, BTPerformanceCounterType.SEGMENT_BLOCK_TIME);
    }

    public MetricAggregator segmentIo(String label) {
        return counter(label, BTPerformanceCounterType.SEGMENT_IO_TIME);
    }

    public MetricAggregator segmentGc(String label) {
        return counter(label, BTPerformanceCounterType.SEGMENT_GC_TIME);
    }

    /** The metrics of an exit point named by its type name and value (masked or not), as seen from the caller. */
    public ExitPointMetricSet createExitPointMetric(String label, String value, TransactionExitPointType exitPointType,
                                                    String typeName, String secondaryValue, boolean masked,
                                                    boolean detailed) throws MetricCreationException, MetricAggregationException {
        // Each member is resolved through metric, so repeating the call with the same arguments
        // returns the same four aggregators.
        return new ExitPointMetricSet(
                exitPointMetric(label, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME, exitPointType, typeName, value, secondaryValue, masked),
                exitPointMetric(label, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME_IN_NANOS, exitPointType, typeName, value, secondaryValue, masked),
                exitPointMetric(label, BTPerformanceCounterType.CALLS_PER_MIN, exitPointType, typeName, value, secondaryValue, masked),
                exitPointMetric(label, BTPerformanceCounterType.ERRORS_PER_MIN, exitPointType, typeName, value, secondaryValue, masked));
    }

    private MetricAggregator exitPointMetric(String label, BTPerformanceCounterType counterType,
                                             TransactionExitPointType exitPointType, String typeName, String value,
                                             String secondaryValue, boolean masked) throws MetricCreationException, MetricAggregationException {
        return metric(new ExitPointMetric(TransactionMonitorService4.getComponentId(), label, counterType, exitPointType,
                typeName, value, secondaryValue, masked));
    }

    /**
     * Records one call of an exit point: its response time, and an error when it failed. The callers hand the call's
     * snapshot setting before its time and whether it failed after it.
     */
    public void recordExitPoint(TransactionContext context, String label, String value,
                                TransactionExitPointType exitPointType, String secondaryValue, boolean snapshotEnabled,
                                int responseTime, boolean error, boolean detailed, TransactionMetricsSource source,
                                boolean async) throws MetricCreationException, MetricAggregationException {
        // The call is always recorded unmasked, with the exit point type's name from EnumUtil as
        // the type name.
        ExitPointMetricSet metrics = createExitPointMetric(label, value, exitPointType,
                EnumUtil.typeName(exitPointType, exitPointType), secondaryValue, false, detailed);
        // Count and time grow for every call, and errors only for a failed one. For example, a
        // failed call of 120 adds 1 to the count, 120 to the time and 1 to the errors.
        metrics.getCountMetric().add(1L);
        metrics.getTimeMetric().add(responseTime);
        if (error) {
            metrics.getErrorMetric().add(1L);
        }
    }

    public void recordExitPointWithCaller(TransactionContext context, String label, String value,
                                          TransactionExitPointType exitPointType, String secondaryValue, boolean snapshotEnabled,
                                          int responseTime, boolean error, boolean detailed,
                                          TransactionMetricsSource source, boolean async) throws MetricCreationException, MetricAggregationException {
        // Records exactly as recordExitPoint does with the same arguments.
        recordExitPoint(context, label, value, exitPointType, secondaryValue, snapshotEnabled, responseTime, error, detailed,
                source, async);
    }

    /** Reports a value held back for an exit call, now that the call is resolved to the given backend. */
    public void reportBackendMetric(MetricRequest request, ExitCallInfo call, String backendId, String label, long value) {
        // Only the counter type comes from the request. The exit point type and subtype come from
        // the resolved call, the backend id takes the value position, and the metric is always
        // unmasked.
        ExitPointMetric metric = ExitPointMetric.create(TransactionMonitorService4.getComponentId(), label,
                request.getCounterType(), call.getExitPointType(), call.getExitPointSubtype(), backendId, false);
        try {
            metric(metric).add(value);
            // Recycling comes only after the value is added. If metric throws, the warning below
            // is logged and recycle is not reached.
            metric.recycle();
        } catch (MetricCreationException e) {
            // Failures are logged with the metric and not rethrown, so a failed report never
            // reaches the caller.
            logger.warn(String.valueOf(metric), e);
        } catch (MetricAggregationException e) {
            logger.warn(String.valueOf(metric), e);
        }
    }
}
