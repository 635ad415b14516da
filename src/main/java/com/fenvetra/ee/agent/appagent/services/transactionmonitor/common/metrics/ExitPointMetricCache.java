/*
 * Caches one ExitPointMetricSet per exit call, creating it lazily from a ThresholdSource and
 * reusing it on later calls. Lookups come in two key families, an ExitCallInfo or a string name
 * key. For each family the matcher picks either a per-name submap, with one set per exit name, or
 * a per-type array, with one set per exit point type ordinal. A new set gets three aggregators
 * plus a collector, and a nanosecond aggregator is attached only when a deep-kill lookup first
 * asks for one. updateMetrics walks only the two name-keyed maps and reports each set to a
 * MetricFactory, while remove clears only the two call-info-keyed maps.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentClock;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointMatchers;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCreationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricFactory;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedConcurrentMap;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointTypes;
import com.fenvetra.ee.util.javaspecific.SafeConcurrentMap;
import com.fenvetra.ee.util.javaspecific.SimpleIterator;

import java.util.List;

/**
 * Creation goes through putIfAbsent or a lock on the per-key array, so concurrent callers asking
 * for the same key and type or name end up with one shared set.
 */
public class ExitPointMetricCache {

    /**
     * Five strings decoded in the static block below; the constructor passes strings[4] and one
     * other entry to each BoundedConcurrentMap.
     */
    private static final String[] strings;

    /**
     * Keyed by ExitCallInfo; each array has TransactionExitPointTypes.count() slots, one per exit
     * point type ordinal, filled lazily.
     */
    private final SafeConcurrentMap<ExitCallInfo, ExitPointMetricSet[]> typedMetricsByCallInfo;

    /**
     * Same layout as typedMetricsByCallInfo but keyed by a string name key; these arrays are the
     * typed sets that updateMetrics reports.
     */
    private final SafeConcurrentMap<String, ExitPointMetricSet[]> typedMetricsByName;
    /**
     * Decides for each exit point type and name whether a lookup uses the per-name submaps or the
     * per-type arrays.
     */
    private final ExitPointMatcher matcher;
    private final ThresholdSource source;

    /**
     * Name key to a submap from exit name to metric set.
     */
    private final SafeConcurrentMap<String, SafeConcurrentMap<String, ExitPointMetricSet>> namedMetricsByName;

    /**
     * ExitCallInfo to a submap from exit name to metric set.
     */
    private final SafeConcurrentMap<ExitCallInfo, SafeConcurrentMap<String, ExitPointMetricSet>> namedMetricsByCallInfo;

    /**
     * Uses ExitPointMatchers.defaultFilter() as the matcher.
     */
    public ExitPointMetricCache(ThresholdSource source, AgentContext context) {
        this(source, context, ExitPointMatchers.defaultFilter());
    }

    public ExitPointMetricCache(ThresholdSource source, AgentContext context, ExitPointMatcher matcher) {
        this.source = source;
        // All four maps share the bound 5000 and strings[4]; the third argument differs per map
        // (entries 0, 3, 2 and 1 in this order), so each map is created with its own string.
        this.typedMetricsByCallInfo = new BoundedConcurrentMap(5000, strings[4], strings[0], context);
        this.namedMetricsByCallInfo = new BoundedConcurrentMap(5000, strings[4], strings[3], context);
        this.typedMetricsByName = new BoundedConcurrentMap(5000, strings[4], strings[2], context);
        this.namedMetricsByName = new BoundedConcurrentMap(5000, strings[4], strings[1], context);
        this.matcher = matcher;
    }

    /**
     * Clears only the call-info-keyed entries, typed and named; name-keyed entries stay and go on
     * being reported by updateMetrics.
     */
    protected void remove(ExitCallInfo key) {
        this.typedMetricsByCallInfo.remove(key);
        this.namedMetricsByCallInfo.remove(key);
    }

    /**
     * Reports every non-null set held in typedMetricsByName and namedMetricsByName to the factory;
     * the call-info-keyed maps are not walked here.
     */
    protected void updateMetrics(MetricFactory factory) {
        // a non-zero flag ends the iteration early
        int controlFlag = AgentFlags.controlFlag;
        // The flag is read once into a local, so a change during the walk has no effect; when it
        // is non-zero, typed reporting stops after the first slot of the first array.
        SimpleIterator typedIterator = this.typedMetricsByName.valueIterator();
        while (typedIterator.hasNext()) {
            ExitPointMetricSet[] metrics = (ExitPointMetricSet[]) typedIterator.next();
            int index = 0;
            while (index < metrics.length) {
                ExitPointMetricSet methodCallMetricSet = metrics[index];
                // A slot stays null until a metric for that exit point type is requested under
                // this key.
                if (methodCallMetricSet != null) {
                    methodCallMetricSet.report(factory);
                }
                index++;
                if (controlFlag != 0) {
                    break;
                }
            }
            // Carries the inner break out so the outer loop also ends.
            if (controlFlag != 0) {
                break;
            }
        }
        SimpleIterator namedIterator = this.namedMetricsByName.valueIterator();
        while (namedIterator.hasNext()) {
            SafeConcurrentMap namesToMetrics = (SafeConcurrentMap) namedIterator.next();
            SimpleIterator byName = namesToMetrics.keyIterator();
            while (byName.hasNext()) {
                // Each value is fetched by its key, and a null result is skipped rather than
                // reported.
                ExitPointMetricSet metricSet = (ExitPointMetricSet) namesToMetrics.get((String) byName.next());
                if (null != metricSet) {
                    metricSet.report(factory);
                }
                if (controlFlag != 0) {
                    break;
                }
            }
            // Returns because nothing follows; with a non-zero flag, at most the first slot of the
            // first typed array and the first named set are reported overall.
            if (controlFlag != 0) {
                return;
            }
        }
    }

    /**
     * A matcher hit gives one set per exit name under this ExitCallInfo, otherwise one set per
     * exit point type; for example, two calls with the same info and type but names "a" and "b"
     * share a set only when the matcher rejects them.
     */
    protected final ExitPointMetricSet metricFor(ExitCallInfo exitCallInfo, TransactionExitPointType exitPointType, List<CallerChainEntry> queryConditions, String name, boolean deepKill, boolean blamed) throws MetricAggregationException, MetricCreationException {
        if (this.matcher.matches(exitPointType, name)) {
            return metricForCallInfo(exitCallInfo, exitPointType, queryConditions, name, deepKill, blamed);
        }
        return metricForCallInfoType(exitCallInfo, exitPointType, queryConditions, name, deepKill, blamed);
    }

    /**
     * Two-level lookup: first the submap for this ExitCallInfo, then the set for name, each
     * created on first use.
     */
    protected final ExitPointMetricSet metricForCallInfo(ExitCallInfo exitCallInfo, TransactionExitPointType exitPointType, List<CallerChainEntry> queryConditions, String name, boolean deepKill, boolean blamed) throws MetricAggregationException, MetricCreationException {
        SafeConcurrentMap<String, ExitPointMetricSet> nameToMetric = this.namedMetricsByCallInfo.get(exitCallInfo);
        if (nameToMetric == null) {
            nameToMetric = new SafeConcurrentMap<>();
            // putIfAbsent settles a race: the thread that loses adopts the map the winner stored,
            // so both threads add to the same submap.
            SafeConcurrentMap<String, ExitPointMetricSet> existingMap = this.namedMetricsByCallInfo.putIfAbsent(exitCallInfo, nameToMetric);
            if (existingMap != null) {
                nameToMetric = existingMap;
            }
        }
        ExitPointMetricSet methodCallMetricSet = nameToMetric.get(name);
        if (methodCallMetricSet == null) {
            // The set is built before the put, so a losing thread's set, with its three
            // aggregators, is dropped and the stored one is returned.
            ExitPointMetricSet newMetric = createMetric(exitCallInfo, exitPointType, queryConditions, name, blamed);
            ExitPointMetricSet existingMetric = nameToMetric.putIfAbsent(name, newMetric);
            methodCallMetricSet = existingMetric != null ? existingMetric : newMetric;
        }
        // Runs on every lookup, not only on creation, so a set made without deep kill gains its
        // nanosecond aggregator on a later deep-kill call.
        attachAggregator(methodCallMetricSet, exitCallInfo, exitPointType, queryConditions, name, deepKill, blamed);
        return methodCallMetricSet;
    }

    /**
     * Works like metricForCallInfo, but the second level is an array slot chosen by
     * exitPointType.ordinal(); the name only feeds the metric request and does not split the sets.
     */
    protected final ExitPointMetricSet metricForCallInfoType(ExitCallInfo exitCallInfo, TransactionExitPointType exitPointType, List<CallerChainEntry> queryConditions, String name, boolean deepKill, boolean blamed) throws MetricAggregationException, MetricCreationException {
        ExitPointMetricSet[] metricsForCallInfo = this.typedMetricsByCallInfo.get(exitCallInfo);
        if (metricsForCallInfo == null) {
            // Sized by TransactionExitPointTypes.count(); an ordinal at or above that count would
            // throw ArrayIndexOutOfBoundsException at the slot access.
            metricsForCallInfo = new ExitPointMetricSet[TransactionExitPointTypes.count()];
            ExitPointMetricSet[] existingMetrics = this.typedMetricsByCallInfo.putIfAbsent(exitCallInfo, metricsForCallInfo);
            if (existingMetrics != null) {
                metricsForCallInfo = existingMetrics;
            }
        }
        int index = exitPointType.ordinal();
        if (metricsForCallInfo[index] == null) {
            // Built outside the lock so the source is not called while the lock is held; the
            // locked re-check keeps the first stored set and discards any later one.
            ExitPointMetricSet methodCallMetricSet = createMetric(exitCallInfo, exitPointType, queryConditions, name, blamed);
            synchronized (metricsForCallInfo) {
                if (metricsForCallInfo[index] == null) {
                    metricsForCallInfo[index] = methodCallMetricSet;
                }
            }
        }
        // Re-read after the lock so every caller returns whichever set was stored first.
        ExitPointMetricSet metricSet = metricsForCallInfo[index];
        attachAggregator(metricSet, exitCallInfo, exitPointType, queryConditions, name, deepKill, blamed);
        return metricSet;
    }

    /**
     * Adds the nanosecond average response time aggregator only when deepKill is set and none is
     * attached yet. If the source returns null, the set stays without one and the next deep-kill
     * lookup asks again.
     */
    private void attachAggregator(ExitPointMetricSet methodCallMetricSet, ExitCallInfo exitCallInfo, TransactionExitPointType exitPointType, List<CallerChainEntry> queryConditions, String name, boolean deepKill, boolean blamed) throws MetricAggregationException, MetricCreationException {
        if (deepKill && methodCallMetricSet.getNanosAggregator() == null) {
            long now = AgentClock.currentTime();
            MetricAggregator deepKillAggregator = this.source.aggregate(new MetricRequest(now, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME_IN_NANOS, queryConditions, exitPointType, name, exitCallInfo, blamed));
            if (null != deepKillAggregator) {
                methodCallMetricSet.setNanosAggregator(deepKillAggregator);
            }
        }
    }

    /**
     * Asks the source for average response time, calls per minute and errors per minute
     * aggregators, each with its own AgentClock.currentTime() stamp, and pairs them with an
     * ExitCallCollector built from the same call data.
     */
    private ExitPointMetricSet createMetric(ExitCallInfo exitCallInfo, TransactionExitPointType exitPointType, List<CallerChainEntry> queryConditions, String name, boolean blamed) throws MetricCreationException, MetricAggregationException {
        MetricAggregator avgResponseTime = this.source.aggregate(new MetricRequest(AgentClock.currentTime(), BTPerformanceCounterType.AVERAGE_RESPONSE_TIME, queryConditions, exitPointType, name, exitCallInfo, blamed));
        MetricAggregator callsPerMin = this.source.aggregate(new MetricRequest(AgentClock.currentTime(), BTPerformanceCounterType.CALLS_PER_MIN, queryConditions, exitPointType, name, exitCallInfo, blamed));
        MetricAggregator errorsPerMain = this.source.aggregate(new MetricRequest(AgentClock.currentTime(), BTPerformanceCounterType.ERRORS_PER_MIN, queryConditions, exitPointType, name, exitCallInfo, blamed));
        ExitCallCollector exitCallCollector = new ExitCallCollector(this.source, name, queryConditions, exitPointType, exitCallInfo, blamed);
        return new ExitPointMetricSet(avgResponseTime, callsPerMin, errorsPerMain, exitCallCollector);
    }

    /**
     * Name-key counterpart of the ExitCallInfo overload, with the same routing by matcher.
     */
    protected ExitPointMetricSet metricFor(String nameKey, TransactionExitPointType exitPointType, List<CallerChainEntry> queryConditions, String name, boolean deepKill, boolean blamed) throws MetricAggregationException, MetricCreationException {
        if (this.matcher.matches(exitPointType, name)) {
            return metricForName(nameKey, exitPointType, queryConditions, name, deepKill, blamed);
        }
        return metricForNameType(nameKey, exitPointType, queryConditions, name, deepKill, blamed);
    }

    /**
     * Mirrors metricForCallInfo, using namedMetricsByName and createNamedMetric keyed by nameKey.
     */
    protected ExitPointMetricSet metricForName(String nameKey, TransactionExitPointType exitPointType, List<CallerChainEntry> queryConditions, String name, boolean deepKill, boolean blamed) throws MetricAggregationException, MetricCreationException {
        SafeConcurrentMap<String, ExitPointMetricSet> nameToMetric = this.namedMetricsByName.get(nameKey);
        if (nameToMetric == null) {
            nameToMetric = new SafeConcurrentMap<>();
            SafeConcurrentMap<String, ExitPointMetricSet> existingMap = this.namedMetricsByName.putIfAbsent(nameKey, nameToMetric);
            if (existingMap != null) {
                nameToMetric = existingMap;
            }
        }
        ExitPointMetricSet methodCallMetricSet = nameToMetric.get(name);
        if (methodCallMetricSet == null) {
            ExitPointMetricSet newMetricSet = createNamedMetric(nameKey, exitPointType, queryConditions, name, blamed);
            ExitPointMetricSet existingMetricSet = nameToMetric.putIfAbsent(name, newMetricSet);
            methodCallMetricSet = existingMetricSet != null ? existingMetricSet : newMetricSet;
        }
        attachAggregator(methodCallMetricSet, nameKey, exitPointType, queryConditions, name, deepKill, blamed);
        return methodCallMetricSet;
    }

    /**
     * Mirrors metricForCallInfoType, using typedMetricsByName and createNamedMetric keyed by
     * nameKey.
     */
    protected ExitPointMetricSet metricForNameType(String nameKey, TransactionExitPointType exitPointType, List<CallerChainEntry> queryConditions, String name, boolean deepKill, boolean blamed) throws MetricAggregationException, MetricCreationException {
        ExitPointMetricSet[] metricsForCallInfo = this.typedMetricsByName.get(nameKey);
        if (metricsForCallInfo == null) {
            metricsForCallInfo = new ExitPointMetricSet[TransactionExitPointTypes.count()];
            ExitPointMetricSet[] existingMetrics = this.typedMetricsByName.putIfAbsent(nameKey, metricsForCallInfo);
            if (existingMetrics != null) {
                metricsForCallInfo = existingMetrics;
            }
        }
        int index = exitPointType.ordinal();
        if (metricsForCallInfo[index] == null) {
            ExitPointMetricSet methodCallMetricSet = createNamedMetric(nameKey, exitPointType, queryConditions, name, blamed);
            synchronized (metricsForCallInfo) {
                if (metricsForCallInfo[index] == null) {
                    metricsForCallInfo[index] = methodCallMetricSet;
                }
            }
        }
        ExitPointMetricSet metricSet = metricsForCallInfo[index];
        if (deepKill && metricSet.getNanosAggregator() == null) {
            MetricAggregator deepKillAggregator = this.source.aggregate(new MetricRequest(AgentClock.currentTime(), BTPerformanceCounterType.AVERAGE_RESPONSE_TIME_IN_NANOS, queryConditions, exitPointType, name, nameKey, blamed));
            if (null != deepKillAggregator) {
                metricSet.setNanosAggregator(deepKillAggregator);
            }
        }
        // Does nothing once the block above has attached an aggregator; it asks the source again
        // only when deepKill is set and that request returned null.
        attachAggregator(metricSet, nameKey, exitPointType, queryConditions, name, deepKill, blamed);
        return metricSet;
    }

    /**
     * Like createMetric, but the requests carry nameKey and the collector is a
     * NamedExitCallCollector.
     */
    private ExitPointMetricSet createNamedMetric(String nameKey, TransactionExitPointType exitPointType, List<CallerChainEntry> queryConditions, String name, boolean blamed) throws MetricCreationException, MetricAggregationException {
        MetricAggregator avgResponseTime = this.source.aggregate(new MetricRequest(AgentClock.currentTime(), BTPerformanceCounterType.AVERAGE_RESPONSE_TIME, queryConditions, exitPointType, name, nameKey, blamed));
        MetricAggregator callsPerMin = this.source.aggregate(new MetricRequest(AgentClock.currentTime(), BTPerformanceCounterType.CALLS_PER_MIN, queryConditions, exitPointType, name, nameKey, blamed));
        MetricAggregator errorsPerMain = this.source.aggregate(new MetricRequest(AgentClock.currentTime(), BTPerformanceCounterType.ERRORS_PER_MIN, queryConditions, exitPointType, name, nameKey, blamed));
        NamedExitCallCollector exitCallCollector = new NamedExitCallCollector(this.source, name, queryConditions, exitPointType, nameKey, blamed);
        return new ExitPointMetricSet(avgResponseTime, callsPerMin, errorsPerMain, exitCallCollector);
    }

    /**
     * Same rule as the ExitCallInfo overload, but the MetricRequest carries nameKey instead.
     */
    private void attachAggregator(ExitPointMetricSet methodCallMetricSet, String nameKey, TransactionExitPointType exitPointType, List<CallerChainEntry> queryConditions, String name, boolean deepKill, boolean blamed) throws MetricAggregationException, MetricCreationException {
        if (deepKill && methodCallMetricSet.getNanosAggregator() == null) {
            long now = AgentClock.currentTime();
            MetricAggregator deepKillAggregator = this.source.aggregate(new MetricRequest(now, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME_IN_NANOS, queryConditions, exitPointType, name, nameKey, blamed));
            if (null != deepKillAggregator) {
                methodCallMetricSet.setNanosAggregator(deepKillAggregator);
            }
        }
    }

    // Decodes the XOR-encoded string table
    static {
        // Each literal is XORed char by char with a key chosen by its index mod 5 from a five-key
        // cycle, then interned.
        char[] toCharArray = "".toCharArray();
        int length = toCharArray.length;
        for (int i = 0; length > i; i++) {
            char c = toCharArray[i];
            switch (i % 5) {
                case 0:
                    c = (char) (c ^ 29);
                    break;
                case 1:
                    c = (char) (c ^ 'I');
                    break;
                case 2:
                    c = (char) (c ^ '*');
                    break;
                case 3:
                    c = (char) (c ^ '/');
                    break;
                default:
                    c = (char) (c ^ 'e');
                    break;
            }
            toCharArray[i] = c;
        }
        String str = new String(toCharArray).intern();
        // Second literal, decoded with the same five-key cycle.
        char[] toCharArray2 = "".toCharArray();
        int length2 = toCharArray2.length;
        for (int i2 = 0; length2 > i2; i2++) {
            char c2 = toCharArray2[i2];
            switch (i2 % 5) {
                case 0:
                    c2 = (char) (c2 ^ 29);
                    break;
                case 1:
                    c2 = (char) (c2 ^ 'I');
                    break;
                case 2:
                    c2 = (char) (c2 ^ '*');
                    break;
                case 3:
                    c2 = (char) (c2 ^ '/');
                    break;
                default:
                    c2 = (char) (c2 ^ 'e');
                    break;
            }
            toCharArray2[i2] = c2;
        }
        String str2 = new String(toCharArray2).intern();
        // Third literal; its result is named str4 and ends up at strings[2].
        char[] toCharArray3 = "".toCharArray();
        int length3 = toCharArray3.length;
        for (int i3 = 0; length3 > i3; i3++) {
            char c3 = toCharArray3[i3];
            switch (i3 % 5) {
                case 0:
                    c3 = (char) (c3 ^ 29);
                    break;
                case 1:
                    c3 = (char) (c3 ^ 'I');
                    break;
                case 2:
                    c3 = (char) (c3 ^ '*');
                    break;
                case 3:
                    c3 = (char) (c3 ^ '/');
                    break;
                default:
                    c3 = (char) (c3 ^ 'e');
                    break;
            }
            toCharArray3[i3] = c3;
        }
        String str4 = new String(toCharArray3).intern();
        // Fourth literal; its result is named str3 and ends up at strings[3].
        char[] toCharArray4 = "".toCharArray();
        int length4 = toCharArray4.length;
        for (int i4 = 0; length4 > i4; i4++) {
            char c4 = toCharArray4[i4];
            switch (i4 % 5) {
                case 0:
                    c4 = (char) (c4 ^ 29);
                    break;
                case 1:
                    c4 = (char) (c4 ^ 'I');
                    break;
                case 2:
                    c4 = (char) (c4 ^ '*');
                    break;
                case 3:
                    c4 = (char) (c4 ^ '/');
                    break;
                default:
                    c4 = (char) (c4 ^ 'e');
                    break;
            }
            toCharArray4[i4] = c4;
        }
        String str3 = new String(toCharArray4).intern();
        // Fifth literal; its result becomes strings[4], the entry shared by all four maps.
        char[] toCharArray5 = "".toCharArray();
        int length5 = toCharArray5.length;
        for (int i5 = 0; length5 > i5; i5++) {
            char c5 = toCharArray5[i5];
            switch (i5 % 5) {
                case 0:
                    c5 = (char) (c5 ^ 29);
                    break;
                case 1:
                    c5 = (char) (c5 ^ 'I');
                    break;
                case 2:
                    c5 = (char) (c5 ^ '*');
                    break;
                case 3:
                    c5 = (char) (c5 ^ '/');
                    break;
                default:
                    c5 = (char) (c5 ^ 'e');
                    break;
            }
            toCharArray5[i5] = c5;
        }
        String str5 = new String(toCharArray5).intern();
        // Entries follow the decode order, not the variable names: strings[2] holds the third
        // decoded value and strings[3] the fourth.
        strings = new String[]{str, str2, str4, str3, str5};
    }
}
