/*
 * Aggregates reported values per name into five-slot arrays, {sum, count, last, min, max}, under
 * the lock of the metrics map, and remembers the first aggregator and rollup types seen for each
 * name. takeMetrics drains these arrays into ReportedMetric values, together with a reading of
 * every aggregator registered through the factory. The factory is a ContextMetricFactory subclass
 * that mirrors registrations into the registered map. For names that are only reported here, it
 * returns a live view over the current arrays. Reports are dropped while disabled.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ContextMetricFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.CorrelationInterceptor;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricNotFoundException;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps, per metric name, the sum, the count, the last, the smallest and the largest value reported while switched
 * on since the metrics were last taken to be sent, with how the metric is aggregated and rolled up. A metric that
 * is only reported here can be read through the metric factory like one that has an aggregator there; aggregators
 * registered with the factory (derived metrics) are read each time the metrics are taken.
 */
class AgentContextImpl implements AgentContext {
    /**
     * Each array holds {sum, count, last, min, max}. Every read or write of an array, and the
     * drain in takeMetrics, holds this map's lock, because one report updates five slots.
     */
    private final Map<String, long[]> metrics = new ConcurrentHashMap<String, long[]>();
    /**
     * Never cleared, so a name keeps its first definition across periods.
     */
    private final Map<String, MetricData> definitions = new ConcurrentHashMap<String, MetricData>();
    /**
     * Mirrors the registrations made with the factory, so takeMetrics can read every registered
     * aggregator without asking the factory.
     */
    private final Map<MetricData, MetricAggregator> registered = new ConcurrentHashMap<MetricData, MetricAggregator>();
    private volatile boolean enabled = true;
    private final MetricFactory metricFactory = new ContextMetricFactory(this) {
        public MetricAggregator getAggregator(MetricData metric) throws MetricNotFoundException {
            try {
                return super.getAggregator(metric);
            } catch (MetricNotFoundException e) {
                // Names reported here get a view, while a name that was never reported still fails
                // with the factory's exception.
                if (!definitions.containsKey(metric.getName())) {
                    throw e;
                }
                // A new view is made on each call. It holds only the name, so all views of one
                // name read the same array.
                return new ReportedMetricView(metric.getName());
            }
        }

        public void registerAggregator(MetricData metric, MetricAggregator aggregator) {
            super.registerAggregator(metric, aggregator);
            // Recorded only after the superclass succeeds; if the superclass throws, the mirror is
            // left unchanged.
            registered.put(metric, aggregator);
        }

        public void unregisterAggregator(MetricData metric) {
            super.unregisterAggregator(metric);
            registered.remove(metric);
        }
    };
    private final ConfigNotifier resultObservable = new ConfigNotifier();
    private final ConfigNotifier configNotifier = new ConfigNotifier();

    AgentContextImpl(IConfigManager configManager, AgentKernel eventService) {
    }

    public AgentContext getMetricService() {
        return this;
    }

    public Map<String, long[]> getMetricRegistry() {
        return metrics;
    }

    public ConfigNotifier getConfigNotifier() {
        return configNotifier;
    }

    public MetricFactory getMetricFactory() {
        return metricFactory;
    }

    public ConfigNotifier getResultObservable() {
        return resultObservable;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public void reportAverageMetric(String name, long value) {
        reportMetric(name, value, MetricAggregatorType.AVERAGE, MetricTimeRollupType.AVERAGE,
                MetricClusterRollupType.INDIVIDUAL);
    }

    public void reportSumMetric(String name, long value) {
        reportMetric(name, value, MetricAggregatorType.SUM, MetricTimeRollupType.SUM,
                MetricClusterRollupType.COLLECTIVE);
    }

    public void reportObservedMetric(String name, long value) {
        reportMetric(name, value, MetricAggregatorType.OBSERVATION_FOREVERINCREASING, MetricTimeRollupType.CURRENT,
                MetricClusterRollupType.COLLECTIVE);
    }

    public void reportMetric(String name, long value, MetricAggregatorType aggregator, MetricTimeRollupType timeRollup,
                             MetricClusterRollupType clusterRollup) {
        // While disabled nothing is recorded, not even the definition of a new name.
        if (!enabled) {
            return;
        }
        // The first report of a name fixes its aggregator and rollup types.
        if (!definitions.containsKey(name)) {
            definitions.put(name, new MetricData(name, aggregator, timeRollup, clusterRollup, null));
        }
        synchronized (metrics) {
            long[] m = metrics.get(name);
            if (m == null) {
                // Min starts at Long.MAX_VALUE and max at Long.MIN_VALUE so that the first value
                // replaces both. Because the count is incremented right after, an array in the map
                // never has a zero count, which the division in valueOf relies on.
                m = new long[] {0L, 0L, 0L, Long.MAX_VALUE, Long.MIN_VALUE};
                metrics.put(name, m);
            }
            // Example: reports of 4, 10 and 7 leave {21, 3, 7, 4, 10}.
            m[0] += value;
            m[1]++;
            m[2] = value;
            m[3] = Math.min(m[3], value);
            m[4] = Math.max(m[4], value);
        }
    }

    /**
     * @return the value of each metric reported since the last call, as its aggregator type combines the values
     * (a sum, an average or the last value), and the current value of each registered aggregator
     */
    List<ReportedMetric> takeMetrics() {
        List<ReportedMetric> taken = new ArrayList<ReportedMetric>();
        // Registered aggregators are read outside the metrics lock and are not reset, so each take
        // reports their current values.
        for (Map.Entry<MetricData, MetricAggregator> e : registered.entrySet()) {
            taken.add(new ReportedMetric(e.getKey(), e.getValue().getAggregatorType(), e.getValue().getRawMetricValue()));
        }
        synchronized (metrics) {
            for (Map.Entry<String, long[]> e : metrics.entrySet()) {
                // A definition exists for every name in the map, since reportMetric stores it
                // before creating the array.
                MetricData metric = definitions.get(e.getKey());
                long[] m = e.getValue();
                // The arguments follow the RawMetricValue constructor order: value, count, min,
                // max, sum.
                taken.add(new ReportedMetric(metric, metric.getAggregatorType(),
                        new RawMetricValue(valueOf(metric.getAggregatorType(), m), m[1], m[3], m[4], m[0])));
            }
            // Cleared under the same lock as the reads, so a report made meanwhile waits and lands
            // in the next period instead of being lost.
            metrics.clear();
        }
        return taken;
    }

    /**
     * SUM gives the sum, and both average types give the sum divided by the count with integer
     * division; any other type gives the last value. Example: values 4 and 5 give 9 for SUM, 4 for
     * AVERAGE and 5 otherwise.
     */
    private static long valueOf(MetricAggregatorType type, long[] m) {
        if (type == MetricAggregatorType.SUM) {
            return m[0];
        }
        if (type == MetricAggregatorType.AVERAGE || type == MetricAggregatorType.ADVANCED_AVERAGE) {
            return m[0] / m[1];
        }
        return m[2];
    }

    /** A metric's value of one reporting period, as it goes to the controller. */
    static class ReportedMetric extends RawMetricValue {
        private final String name;
        private final MetricAggregatorType aggregatorType;
        private final MetricTimeRollupType timeRollupType;
        private final MetricClusterRollupType clusterRollupType;

        /**
         * Copies the numbers from value and the name and rollups from metric. The aggregator type
         * is passed separately, because for registered metrics takeMetrics takes it from the
         * aggregator.
         */
        ReportedMetric(MetricData metric, MetricAggregatorType aggregatorType, RawMetricValue value) {
            super(value.getValue(), value.getCount(), value.getMin(), value.getMax(), value.getSum());
            this.name = metric.getName();
            this.aggregatorType = aggregatorType;
            this.timeRollupType = metric.getTimeRollupType();
            this.clusterRollupType = metric.getClusterRollupType();
        }

        String getName() {
            return name;
        }
    }

    /** A metric reported only to this metric side, read as an aggregator: the values of the current period. */
    private class ReportedMetricView implements MetricAggregator {
        private final String name;

        ReportedMetricView(String name) {
            this.name = name;
        }

        /**
         * Returns a copy made under the lock, so the caller reads one consistent array while
         * reports go on. The result is null when the name has no report in the current period.
         */
        private long[] values() {
            synchronized (metrics) {
                long[] m = metrics.get(name);
                return m == null ? null : m.clone();
            }
        }

        public RawMetricValue getRawMetricValue() {
            long[] m = values();
            // Before any report in a period, and right after takeMetrics, every field reads zero.
            return m == null ? new RawMetricValue(0L, 0L, 0L, 0L, 0L)
                    : new RawMetricValue(valueOf(getAggregatorType(), m), m[1], m[3], m[4], m[0]);
        }

        public boolean isReady() {
            // Ready only while the name has values in the current period.
            return values() != null;
        }

        public void onSample(long sample, boolean flag) {
            // A sample is recorded as a report with the name's stored types, so it is dropped
            // while the side is disabled.
            MetricData metric = definitions.get(name);
            reportMetric(name, sample, metric.getAggregatorType(), metric.getTimeRollupType(),
                    metric.getClusterRollupType());
        }

        /**
         * Tick, flush, reset, listener, interval and range do nothing here; a period ends only
         * when takeMetrics drains the arrays.
         */
        public void onTick(long time) {
        }

        public long getCount() {
            long[] m = values();
            return m == null ? 0L : m[1];
        }

        public void flush() {
        }

        public void reset() {
        }

        public void setListener(CorrelationInterceptor listener) {
        }

        public void setInterval(long interval) {
        }

        public void setRange(long min, long max, long dev, long avg) {
        }

        public MetricAggregatorType getAggregatorType() {
            // The definition exists, because a view is created only for names found in
            // definitions.
            return definitions.get(name).getAggregatorType();
        }
    }
}
