/*
 * Keeps two layers of counts for one transaction: local Aggregate counters, some forwarding each
 * sample to a metric from the transaction's metric factory, and factory metrics reached directly.
 * setTransaction must come before initialize, which creates the factory metrics once; until then
 * the counters only count locally and the error count reads 0. The windowed counters reset
 * whenever the minute of AgentIdentity.currentTimeMillis changes, checked by roll on every
 * windowed sample and every count getter. Exit call reports bypass the counters and go to the
 * factory as up to three metrics.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.CorrelationInterceptor;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregate;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCreationException;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.PHPExitCallCustomMetricName;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

/**
 * The metrics of one business transaction. Calls, response times, errors and hotspot calls go to the transaction's
 * metrics in the metric store (under its id and the name of its caller) once {@link #initialize} named them; the
 * counts its thresholds and snapshots are decided on are kept here for the current minute, and the response times
 * that stalls are measured against since the transaction was made.
 */
public class BusinessTransactionMetrics implements TransactionExitCallMetrics {

    private static final Logger logger = Logger.getLogger(BusinessTransactionMetrics.class.getName());
    private static final long MINUTE_MILLIS = 60000L;

    /**
     * Not windowed; after initialize it forwards to the AVERAGE_RESPONSE_TIME metric and receives
     * what responseTime forwards, so one response sample lands in responseTime, then here, then in
     * the factory.
     */
    private final Aggregate aggregate = new Aggregate(false);
    private final Aggregate responseTime = new Aggregate(true);
    private final Aggregate calls = new Aggregate(true);
    private final Aggregate normal = new Aggregate(true);
    private final Aggregate slow = new Aggregate(true);
    private final Aggregate verySlow = new Aggregate(true);
    private final Aggregate stallCount = new Aggregate(true);
    private final Aggregate stalls = new Aggregate(false);
    private final Aggregate abandoned = new Aggregate(false);
    /**
     * Never given a target here, so its samples stay local.
     */
    private final Aggregate hotspot = new Aggregate(false);
    private final Aggregate hotspotCount = new Aggregate(false);
    /**
     * Exactly the counters roll resets each minute; the others keep accumulating until their own
     * reset or flush.
     */
    private final Aggregate[] window = {responseTime, calls, normal, slow, verySlow, stallCount};
    /**
     * These volatile fields are read without the lock, for example by isEnabled and getErrorCount,
     * while initialize writes them under it.
     */
    private volatile BusinessTransaction2 transaction;
    private volatile MetricAggregator errors;
    private volatile boolean initialized;
    /**
     * Whole minutes on AgentIdentity's clock at the last roll; starting at 0, the first roll
     * adopts the current minute and resets the still empty counters.
     */
    private long minute;
    private volatile int lastAverage;

    /** The transaction whose settings (service level, stall configuration) and id the metrics take. */
    public void setTransaction(BusinessTransaction2 transaction) {
        this.transaction = transaction;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public synchronized void initialize(List<CallerChainEntry> callerChain) {
        // Repeated calls do nothing; without a transaction it returns unmarked, so a later call
        // after setTransaction can still initialize.
        if (initialized || transaction == null) {
            return;
        }
        // All metrics share this label, taken from the caller chain by
        // ExitPointMetricsRecorder.lastEntryName.
        String label = ExitPointMetricsRecorder.lastEntryName(callerChain);
        aggregate.metric = metric(label, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME);
        // Chained instead of given its own metric, so the factory receives each response time
        // once, through aggregate.
        responseTime.metric = aggregate;
        calls.metric = metric(label, BTPerformanceCounterType.CALLS_PER_MIN);
        hotspotCount.metric = metric(label, BTPerformanceCounterType.HOTSPOT_CALLCOUNT);
        // Errors are a factory metric held directly, not a local counter, so getErrorCount reads
        // the factory's count; it stays null when creation fails.
        errors = metric(label, BTPerformanceCounterType.ERRORS_PER_MIN);
        // Written last, so a reader that sees true through the volatile flag also sees the metrics
        // assigned above.
        initialized = true;
    }

    // null when the store cannot make the metric: the samples are then only counted here
    private MetricAggregator metric(String label, BTPerformanceCounterType counterType) {
        TransactionMetric metric = new TransactionMetric(transaction.getId(), label, counterType);
        try {
            // Both failures are logged with the metric's string form and give null, leaving the
            // counter without a target.
            return transaction.getMetricFactory().metric(metric);
        } catch (MetricCreationException e) {
            logger.warn(String.valueOf(metric), e);
        } catch (MetricAggregationException e) {
            logger.warn(String.valueOf(metric), e);
        }
        return null;
    }

    /** Starts a new minute: the counts of the last one are dropped. */
    private synchronized void roll() {
        // Example: a clock of 125000 ms gives minute 2; at 180000 ms it gives 3 and the window
        // resets.
        long now = AgentIdentity.currentTimeMillis() / MINUTE_MILLIS;
        if (now != minute) {
            minute = now;
            // Kept only from a minute with calls: when minute 3 starts after samples 30 and 50 in
            // minute 2, lastAverage becomes 40, and an idle minute 4 keeps it.
            if (responseTime.getCount() > 0) {
                lastAverage = (int) responseTime.getMean();
            }
            // Only the local counts are cleared; the factory metrics they forwarded to are
            // untouched.
            for (Aggregate counter : window) {
                counter.reset();
            }
        }
    }

    public boolean isEnabled() {
        return initialized;
    }

    /**
     * The node id is not used; the call only advances the minute.
     */
    public void update(long nodeId) {
        roll();
    }

    public MetricAggregator getCountAggregator() {
        return calls;
    }

    public MetricAggregator getTimeAggregator() {
        return responseTime;
    }

    public MetricAggregator getCallCountAggregator() {
        return calls;
    }

    public MetricAggregator getResponseTimeAggregator() {
        return responseTime;
    }

    /* The response size has no counter of its own: it is not collected. */

    public MetricAggregator getResponseSizeAggregator(List<CallerChainEntry> callerChain) {
        return null;
    }

    public MetricAggregator getAggregate() {
        return aggregate;
    }

    public SLA getSlaThresholds() {
        return transaction == null ? null : transaction.getConfig().getSla();
    }

    public StallConfiguration getStallConfiguration() {
        return transaction == null ? null : transaction.getConfig().getStallConfig();
    }

    public long getTotalCallCount() {
        // Also windowed: it returns the current minute's count, not a lifetime total.
        return getCallCount();
    }

    public long getCallCount() {
        // Rolling first makes a count left from an earlier minute read 0 instead of stale; the
        // normal, slow and very slow counts work the same way.
        roll();
        return calls.getCount();
    }

    public long getNormalCount() {
        roll();
        return normal.getCount();
    }

    public long getSlowCount() {
        roll();
        return slow.getCount();
    }

    public long getVerySlowCount() {
        roll();
        return verySlow.getCount();
    }

    public long getErrorCount() {
        // Read once into a local, since initialize may set the volatile field in between.
        MetricAggregator errorMetric = errors;
        return errorMetric == null ? 0L : errorMetric.getCount();
    }

    public MetricAggregator aggregate(MetricRequest request) throws MetricCreationException, MetricAggregationException {
        // Goes to the factory's createAggregator each time; its exceptions propagate to the
        // caller.
        return transaction.getMetricFactory().createAggregator(request.toMetric());
    }

    /** The mean response time of the current minute, or of the last minute that had calls while this one has none. */
    public int getAverageResponseTime() {
        roll();
        // Example: samples 10 and 21 this minute give 15, the float 15.5 truncated; with none,
        // lastAverage is returned.
        return responseTime.getCount() > 0 ? (int) responseTime.getMean() : lastAverage;
    }

    public MetricAggregator getNormalResponseAggregator() {
        return normal;
    }

    public MetricAggregator getSlowCountAggregator() {
        return slow;
    }

    public MetricAggregator getVerySlowCountAggregator() {
        return verySlow;
    }

    public MetricAggregator getStallCountAggregator() {
        return stallCount;
    }

    public MetricAggregator getStallCounter() {
        return stalls;
    }

    /** Whether calls stalled in the current minute. */
    public boolean isStalled() {
        roll();
        // Windowed, so a stall counted in an earlier minute no longer counts.
        return stallCount.getCount() > 0;
    }

    public MetricAggregator getAbandonedCounter() {
        return abandoned;
    }

    public MetricAggregator getHotspotMetric() {
        return hotspot;
    }

    public MetricAggregator getHotspotCountMetric() {
        return hotspotCount;
    }

    public void reportResolvedExitCall(String value, boolean masked, TransactionExitPointType exitPointType,
                                       String exitPointSubType, int timeTaken, int calls, int errors, boolean detailed,
                                       PHPExitCallCustomMetricName category, int minTime, int maxTime,
                                       List<CallerChainEntry> callerChain) throws MetricCreationException, MetricAggregationException {
        // detailed and category are not used; the label comes from the caller chain passed in.
        reportExitCall(ExitPointMetricsRecorder.lastEntryName(callerChain), value, masked, exitPointType, exitPointSubType, timeTaken, calls,
                errors, minTime, maxTime);
    }

    /** The calls of an exit point whose backend is not resolved yet go to the exit call under its display name. */
    public void reportUnresolvedExitCall(BusinessTransaction2 transaction, ExitCallInfo exitCall,
                                         TransactionExitPointType exitPointType, String exitPointSubType, int timeTaken,
                                         int calls, int errors, boolean detailed, PHPExitCallCustomMetricName category,
                                         int minTime, int maxTime, boolean masked) throws MetricCreationException, MetricAggregationException {
        // The label comes from the given transaction's caller chain, but the metrics go to this
        // object's transaction id and factory.
        reportExitCall(ExitPointMetricsRecorder.lastEntryName(transaction.getCallerChain()), exitCall.getDisplayName(), masked, exitPointType,
                exitPointSubType, timeTaken, calls, errors, minTime, maxTime);
    }

    private void reportExitCall(String label, String value, boolean masked, TransactionExitPointType exitPointType,
                                String exitPointSubType, int timeTaken, int calls, int errors, int minTime,
                                int maxTime) throws MetricCreationException, MetricAggregationException {
        MetricStore store = transaction.getMetricFactory();
        // Each ExitPointMetric serves as the key for the factory and is recycled once its
        // aggregator has taken the sample, before the next one is created.
        ExitPointMetric metric = ExitPointMetric.create(transaction.getId(), label, BTPerformanceCounterType.CALLS_PER_MIN,
                exitPointType, exitPointSubType, value, masked);
        store.metric(metric).add(calls);
        metric.recycle();
        metric = ExitPointMetric.create(transaction.getId(), label, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME,
                exitPointType, exitPointSubType, value, masked);
        // Example: 3 calls with timeTaken 90, minTime 20 and maxTime 40 add 3 to the count metric
        // and pass 90, 3, 20 and 40 to the time metric.
        store.metric(metric).add(timeTaken, calls, minTime, maxTime);
        metric.recycle();
        // Reports without errors create no error metric.
        if (errors > 0) {
            metric = ExitPointMetric.create(transaction.getId(), label, BTPerformanceCounterType.ERRORS_PER_MIN,
                    exitPointType, exitPointSubType, value, masked);
            store.metric(metric).add(errors);
            metric.recycle();
        }
    }

    /**
     * Counts the samples it takes and their mean and spread until it is reset, and hands each on to the metric it
     * reports to, if it has one; a counter of the current minute starts the minute first.
     */
    private final class Aggregate extends MetricAggregate implements MetricAggregator {

        /**
         * Whether onSample advances the minute first; true for the counters in window.
         */
        private final boolean windowed;
        private volatile MetricAggregator metric;
        private long count;
        private double sum;
        private double squares;
        /**
         * Sentinels so the first sample sets both: a first sample of 25 makes min and max 25.
         */
        private long min = Long.MAX_VALUE;
        private long max = Long.MIN_VALUE;
        private long last;

        Aggregate(boolean windowed) {
            super(0L, 0f, 0f);
            this.windowed = windowed;
        }

        public synchronized long getSampleCount() {
            return count;
        }

        public synchronized float getMean() {
            // Example: samples 10 and 20 give 15; an empty counter gives 0 instead of dividing by
            // zero.
            return count == 0 ? 0f : (float) (sum / count);
        }

        public synchronized float getSpread() {
            // Population spread as the root of mean square minus squared mean: samples 2 and 4
            // give 10 - 9 = 1, so 1; the max with 0 keeps rounding error from making the root's
            // argument negative.
            return count == 0 ? 0f : (float) Math.sqrt(Math.max(0d, squares / count - (sum / count) * (sum / count)));
        }

        public synchronized RawMetricValue getRawMetricValue() {
            // Passes last, count, min, max and the sum truncated to long, in that order; when
            // empty it passes all zeros, so the sentinels never leak.
            return count == 0 ? new RawMetricValue(0L, 0L, 0L, 0L, 0L) : new RawMetricValue(last, count, min, max, (long) sum);
        }

        public synchronized boolean isReady() {
            return count > 0;
        }

        public void onSample(long sample, boolean flag) {
            // roll comes before this counter's lock because roll holds the outer lock and then
            // locks each counter to reset it, so taking them in the opposite order here could
            // deadlock.
            if (windowed) {
                roll();
            }
            synchronized (this) {
                count++;
                sum += sample;
                // Widened to double before multiplying, since a long square overflows for samples
                // above about 3 billion.
                squares += (double) sample * sample;
                min = Math.min(min, sample);
                max = Math.max(max, sample);
                last = sample;
            }
            // Forwarded outside the lock with the flag unchanged; the target is read once, so
            // initialize setting it mid-call cannot split the null test from the call.
            MetricAggregator target = metric;
            if (target != null) {
                target.onSample(sample, flag);
            }
        }

        public void onTick(long time) {
        }

        public synchronized long getCount() {
            return count;
        }

        public void flush() {
            reset();
        }

        public synchronized void reset() {
            count = 0L;
            sum = 0d;
            squares = 0d;
            min = Long.MAX_VALUE;
            max = Long.MIN_VALUE;
            last = 0L;
        }

        public void setListener(CorrelationInterceptor listener) {
        }

        public void setInterval(long interval) {
        }

        /**
         * Only widens the range: with min 10 and max 50, setRange(5, 40, ...) gives 5 and 50; dev,
         * avg and the count are ignored.
         */
        public synchronized void setRange(long min, long max, long dev, long avg) {
            this.min = Math.min(this.min, min);
            this.max = Math.max(this.max, max);
        }

        public MetricAggregatorType getAggregatorType() {
            return metric == null ? MetricAggregatorType.AVERAGE : metric.getAggregatorType();
        }
    }
}
