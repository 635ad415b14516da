/*
 * Collects timing statistics for transactions and exit calls, aggregates them, and sends them to
 * the controller as five-minute summaries. Producers call report or enqueue, which drop input
 * while paused and otherwise offer Object[] records to a bounded queue. drainQueue takes up to
 * batchSize records and passes each through processEntry, which records it in the aggregator under
 * lock unless it is in trace mode. flushStats takes the aggregator's buckets, computes the window
 * start adjusted for clock skew, and posts them as summary items. drainInstance and flushInstance
 * expose those two steps within the package, and onValue, the callback handed to the queue, runs
 * records in trace mode.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.ControllerClientFactory;
import com.fenvetra.ee.agent.appagent.kernel.config.ValueChangeLogger;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotCacheHelper;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotConfig2;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.commonservices.ClockSkewInfo;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugTSSEvent;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TopSummaryStatsItem;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.rest.controller.request.ControllerRequest2;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.TimeFormatter;
import com.fenvetra.ee.util.collections.ClearableMap;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.MetricBatch;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.sql.SqlNormalizer;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A singleton held in instance. Constructing it schedules both periodic tasks.
 */
public class TransactionStatsReporter implements ValueCallback {
    /**
     * Action tags stored in stats[0]. processEntry compares them by reference, which matches
     * because decode interns them and producers store these exact constants.
     */
    public static final String transactionsKey = decode(toChars(""));
    public static final String exitCallsKey = decode(toChars(""));
    /**
     * Log labels and message fragments, read by index below.
     */
    private static final String[] strings = {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
    };
    private static final Logger log = Logger.getLogger(
            decode(toChars(""))
    );
    /**
     * Rollup period. The default of 300000 ms is five minutes, which fits the modulo-5 minute
     * arithmetic in scheduleRollup and flushStats.
     */
    public static int flushIntervalMs = 300000; // 300 seconds
    public static int scheduleIntervalMs = 100;
    /**
     * Read only by the constructor, so it must be set before the singleton is created.
     */
    private static int queueCapacity = 2048;
    private ObjectQueue<Object> queue;
    /**
     * Created eagerly. Static initializers run in textual order, so every static the constructor
     * reads is declared above this line; moving the line up would make the constructor see zeros
     * and nulls.
     */
    static TransactionStatsReporter instance = new TransactionStatsReporter();
    private TransactionStore aggregator;
    /**
     * Maximum number of records per drainQueue pass. It is volatile so a change made on another
     * thread applies to the next pass.
     */
    public static volatile int batchSize = 50;
    private ScheduledTask flushTask;
    private ScheduledTask rollupTask;
    /**
     * Guards the aggregator. Every record call and every getBuckets call, in flushStats and drain,
     * synchronize on it.
     */
    private final Object lock = new Object();
    /**
     * Read by enqueue without locking. Being volatile lets pause and resume reach producer threads
     * promptly.
     */
    private static volatile boolean paused = false;
    /**
     * Time of the previous flush. flushStats uses it, not the current time, to place the window
     * being sent.
     */
    private long lastFlushTime;
    /**
     * Created on first use, then reused by resetting its SQL for each call.
     */
    private SqlNormalizer sqlNormalizer;

    private TransactionStatsReporter() {
        aggregator = new DefaultStatsAggregator();
        // The queue receives this object as its ValueCallback.
        queue = new BoundedObjectQueue<Object>(queueCapacity, new LoggerAdapter(log), this);
        // With a fixed delay, each run starts scheduleIntervalMs after the previous one ends, so
        // runs cannot overlap.
        flushTask = AgentConfiguration.getFastScheduler()
                .scheduleWithFixedDelay(new ReportTask(this), scheduleIntervalMs, scheduleIntervalMs,
                        AgentTimeUnit.MILLISECONDS);

        log.info(strings[12] +
                scheduleIntervalMs + strings[11]);

        scheduleRollup();

        // Reference time for the first window.
        lastFlushTime = AgentIdentity.currentTimeMillis();
    }

    private void scheduleRollup() {
        // Minutes already past in the current five-minute block. At 10:37 this is 2, so the
        // initial delay is 300000 - 2*60000 = 180000 ms and the first rollup lands near 10:40,
        // with later runs five minutes apart. Seconds within the minute are not subtracted.
        int alignmentMin = TimeFormatter.getMinuteOfHour(AgentIdentity.currentTimeMillis())  %5;
        //Schedule the rollup so that its execution aligns with the start of the five minute cycle
        rollupTask = AgentConfiguration.getScheduler().scheduleAtFixedRate(
                new RollupTask(
                        this
                ),
                flushIntervalMs - (alignmentMin * 60 * 1000),
                flushIntervalMs,
                AgentTimeUnit.MILLISECONDS
        );

        // Logs the period in whole minutes, which is 5 by default.
        log.info(strings[24] + (
                flushIntervalMs/60000) + strings[23]);
    }

    /**
     * This method should be called externally to add new statistics to the queue.
     *
     * @param stats the statistic data to be added as an Object array
     */
    public static void enqueue(Object[] stats) {
        // Input is dropped, not buffered, while paused, and null input is ignored.
        if (paused || stats == null) {
            return;
        }
        instance.queue.offer(stats);
    }

    public static TransactionStatsReporter getInstance() {
        return instance;
    }

    /** Queues the calls and the exit calls by type that the context collected, in the form processEntry reads. */
    public void report(TransactionSnapshotContext context) {
        Map<String, Map<String, SnapshotExitCall>>[] callMaps = context.getExitCallMaps();
        Object[] stats = new Object[6];
        stats[0] = transactionsKey;
        stats[1] = context.getTransactions();
        // Slots 2 to 5 take up to four exit-call maps in the order processEntry reads them: HTTP,
        // JDBC, custom, HTTPS. A null or shorter array leaves the remaining slots null, and
        // processEntry skips null slots.
        for (int i = 0; callMaps != null && i < callMaps.length && i < 4; i++) {
            stats[i + 2] = callMaps[i];
        }
        enqueue(stats);
    }

    /**
     * Call this method to prevent new statistics entries from accumulating in the queue.
     */
    public static void pause() {
        paused = true;
    }

    /**
     * Call this method to allow new statistics entries to be put into the internal queue.
     */
    public static void resume() {
        paused = false;
    }

    /**
     * Call this method to pause queuing new elements and discard the aggregated statistics.
     */
    public static void drain() {
        // Records already in the queue are not removed here and are still processed by later
        // drains.
        boolean stateUf = AgentFlags.stateUf;
        paused = true;

        // The buckets are fetched under the lock and the returned map is ignored, so the fetch
        // cannot interleave with a record or a flush.
        synchronized (instance.lock) {
            instance.aggregator.getBuckets();
        }

        if (AgentFlags.stateA) {
            AgentFlags.stateUf = ! stateUf;
        }
    }

    /**
     * Call this method to allow new statistics entries to be put into the internal queue.
     */
    public static void resumeAfterDrain() {
        // Only clears the pause flag, exactly as resume() does.
        paused = false;
    }

    /**
     * Process a single entry from the queue.
     *
     * @param obj         the statistics entry to be processed
     * @param debugLog    if true, the entry is written to the trace log instead of being aggregated
     * @param appendedLog a message written to the trace log first (if it exists)
     */
    private void processEntry(Object obj, boolean debugLog, String appendedLog) {
        boolean stateUf = AgentFlags.stateUf;
        try {
            // In trace mode the caller's message is written before the record's own trace line.
            if (debugLog && null != appendedLog) {
                log.trace(appendedLog);
            }

            Object[] stats = (Object[]) obj;
            // Records must be Object[] with the action tag at index 0. Any other shape throws and
            // is caught below.
            String action = (String) stats[0];

            // Transaction record layout: the tag, a List of top-level TransactionNode, then the
            // HTTP, JDBC, custom and HTTPS maps.
            if (action == transactionsKey) {
                List<TransactionNode> topLevelTransactions = (List<TransactionNode>) stats[1];
                Map<String, Map<String, SnapshotExitCall>> httpCalls = (Map<String, Map<String, SnapshotExitCall>>) stats[2];
                Map<String, Map<String, SnapshotExitCall>> jdbcCalls = (Map<String, Map<String, SnapshotExitCall>>) stats[3];
                Map<String, Map<String, SnapshotExitCall>> customCalls = (Map<String, Map<String, SnapshotExitCall>>) stats[4];
                Map<String, Map<String, SnapshotExitCall>> httpsCalls = (Map<String, Map<String, SnapshotExitCall>>) stats[5];

                if (topLevelTransactions != null) {
                    for (TransactionNode node : topLevelTransactions) {
                        // Top-level nodes have no parent name, and that is what allows database
                        // nodes to have their SQL normalized.
                        processTransaction(node, null/*parentName*/, debugLog);
                        if (stateUf) {
                            break;
                        }
                    }
                }

                if (httpCalls != null) {
                    processExitCallMap(httpCalls, null, debugLog);
                }
                if (jdbcCalls != null) {
                    processExitCallMap(jdbcCalls, null, debugLog);
                }
                if (customCalls != null) {
                    processExitCallMap(customCalls, null, debugLog);
                }
                if (httpsCalls != null) {
                    processExitCallMap(httpsCalls, null, debugLog);
                }
                if (!stateUf) {
                    return;
                }
            }
            // Exit-call record layout: the tag followed by (parentName, SnapshotExitCall[]) pairs,
            // read two slots at a time starting from index 1.
            if (action == exitCallsKey) {
                for (int i = 1,statsLength=stats.length;statsLength>i; i += 2) {
                    String parentName = (String) stats[i];
                    SnapshotExitCall[] exitCalls = (SnapshotExitCall[]) stats[i + 1];
                    if (exitCalls != null) {
                        for (SnapshotExitCall call : exitCalls) {
                            processExitCall(call, parentName, debugLog);
                            if (stateUf) {
                                break;
                            }
                        }
                    }
                    if (stateUf) {
                        return;
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure, including a bad cast or a zero count in an average, is logged and the
            // rest of the record is dropped, so the draining loop keeps going.
            log.error(strings[15], e);
        }
    }


    /**
     * Each inner map is offered for disposal only after its calls are processed, and the outer map
     * goes last, so nothing is disposed while it is still being read.
     */
    private void processExitCallMap(Map<String, Map<String, SnapshotExitCall>> callMap, String parentName, boolean debugLog) {
        boolean stateUf = AgentFlags.stateUf;
        for (String key : callMap.keySet()) {
            Map<String, SnapshotExitCall> valueMap = (Map<String, SnapshotExitCall>) callMap.get(key);

            if (null != valueMap) {
                for (SnapshotExitCall call : valueMap.values()) {
                    processExitCall(call, parentName, debugLog);
                    if (stateUf) {
                        break;
                    }
                }
            }

            cleanupMap(valueMap);

            if (stateUf) {
                break;
            }
        }

        cleanupNestedMap(callMap);
    }

    /**
     * Disposes of the given map if SnapshotCacheHelper allows it.
     *
     * @param map the map to be considered for cleanup.
     */
    private void cleanupMap(Map<String, SnapshotExitCall> map) {
        // Disposal is gated by SnapshotCacheHelper. The cast requires any map it approves to be a
        // ClearableMap.
        if (SnapshotCacheHelper.canDispose(map)) {
            CollectionUtil.dispose((ClearableMap) map);
        }
    }

    /**
     * Disposes of the given nested map if SnapshotCacheHelper allows it.
     *
     * @param map the map to be considered for cleanup.
     */
    private void cleanupNestedMap(Map<String, Map<String, SnapshotExitCall>> map) {
        if (SnapshotCacheHelper.canDisposeNested(map)) {
            CollectionUtil.dispose((ClearableMap) map);
        }
    }

    /**
     * Helper method to determine whether relevant transaction stats should be reported based on timings and database or not.
     */
    private boolean shouldReport(TransactionExitPointType exitPointType, int timeTaken) {
        // Database exit points use the database threshold and all other calls use the general one.
        // The test is inclusive: with a 100 ms threshold, 99 ms is skipped and 100 ms is reported.
        if (exitPointType != null && AgentFlags.isDatabaseExitPoint(exitPointType)) {
            return timeTaken >= SnapshotConfig2.dbExitCallThresholdMs;
        } else {
            return timeTaken >= SnapshotConfig2.exitCallThresholdMs;
        }
    }

    private void processExitCall(SnapshotExitCall call, String parentName, boolean debugLog) {
        // Custom activities are neither aggregated nor traced here.
        if (call.isCustomActivity()) {
            return;
        }

        // If less than threshold, do not report
        if (!shouldReport(call.getType(), call.getMaxTimeTakenInMs())) {
            return;
        }

        String toComponentId = call.getToComponentId();
        String detailString = call.getDetailString();

        // Calls without a detail string are dropped before any SQL work.
        if (StringUtils.isEmpty(detailString)) {
            return;
        }

        // SQL is normalized only for top-level database calls. It also requires that the call
        // carries the expected property value or that snapshot debug mode is on.
        if (parentName == null && call.getType() != null && AgentFlags.isDatabaseExitPoint(call.getType())) {
            if (call.containsProperty(strings[13], strings[14]) || SnapshotService4.debugMode) {
                detailString = normalizeSql(detailString);
            }
        }

        int count = call.getCount();
        int timeTakenInMillis = call.getTimeTakenInMillis();
        int maxTimeTaken = call.getMaxTimeTakenInMs();
        int minTimeTaken = call.getMinTimeTakenInMs();

        String resolvedName = call.getExitPointName();
        // Without an explicit exit point name, the name is derived from the call's type.
        if (null == resolvedName) {
            resolvedName = EnumUtil.nameOf(call.getType(), call.getType());
        }

        TransactionStatsReporter txReporter;
        if (!debugLog) {
            // Holds the lock so recording never runs at the same time as the bucket fetch in
            // flushStats or drain.
            synchronized (lock) {
                // Merely add an entry to the aggregator. The TransactionStatsReporter will then flush the data to the Controller.
                txReporter = TransactionStatsReporter.instance;
                txReporter.aggregator.record(
                        toComponentId,
                        resolvedName,
                        parentName,
                        count,
                        timeTakenInMillis,
                        maxTimeTaken,
                        minTimeTaken,
                        detailString
                );
            }

            if (!AgentFlags.stateUf) {
                return;
            }
        }

        // Trace path. The same values are logged with the agent's component id; the average is
        // total time divided by count.
        int appId = (int) AgentContext.getInstance().getAgentInfo().getComponentID();
        logTransactionTrace(
                toComponentId,
                detailString,
                count,
                timeTakenInMillis,
                maxTimeTaken,
                minTimeTaken,
                timeTakenInMillis / count,
                resolvedName,
                appId
        );
    }

    private String normalizeSql(String rawSQL) {
        // One normalizer is built on first use, and setSql replaces its input on every call.
        if (sqlNormalizer == null) {
            sqlNormalizer = new SqlNormalizer(rawSQL);
        }
        sqlNormalizer.setSql(rawSQL);
        return sqlNormalizer.getNormalizedSql();
    }

    private void processTransaction(TransactionNode node, String parentName, boolean debugLog) {
        // The component id comes from getName2, falling back to the node's detail when that is
        // null.
        String toComponentId = node.getName2() == null ? node.getDetail() : node.getName2();
        String resolvedName = node.getResolvedName();
        String detailString = node.getLabel();

        if (node.isFinished() || StringUtils.isEmpty(detailString)) {
            // skip finished nodes and empty detail strings
            return;
        }

        // Unlike exit calls, top-level database nodes are always normalized. This happens before
        // the threshold test, so nodes that are then skipped are normalized too.
        if (parentName == null && node.getExitPointType() != null && AgentFlags.isDatabaseExitPoint(node.getExitPointType())) {
            detailString = normalizeSql(detailString);
        }

        // A node counts as one occurrence with only its elapsed time. Max and min are passed as
        // -1, and the traced average equals the elapsed time.
        int count = 1;
        int timeTakenInMillis = node.getElapsed();
        int maxTimeTaken = -1;
        int minTimeTaken = -1;

        if (!shouldReport(node.getExitPointType(), timeTakenInMillis)) {
            return;
        }

        if (!debugLog) {
            synchronized (lock) {
                TransactionStatsReporter txReporter = TransactionStatsReporter.instance;
                txReporter.aggregator.record(
                        toComponentId,
                        resolvedName,
                        parentName,
                        count,
                        timeTakenInMillis,
                        maxTimeTaken,
                        minTimeTaken,
                        detailString
                );
            }

            if (!AgentFlags.stateUf) {
                return;
            }
        }

        int appId = (int) AgentContext.getInstance().getAgentInfo().getComponentID();

        logTransactionTrace(
                toComponentId,
                detailString,
                count,
                timeTakenInMillis,
                maxTimeTaken,
                minTimeTaken,
                timeTakenInMillis / count,
                resolvedName,
                appId
        );
    }

    /**
     * Drain the internal queue by processing up to batchSize statistics entries
     */
    private void drainQueue() {
        boolean ufState = AgentFlags.stateUf;
        ObjectQueue<Object> queue = TransactionStatsReporter.instance.queue;
        // batchSize is read once per pass. With 50, at most 50 records are processed and the rest
        // wait for the next call.
        int batch = batchSize;
        Object obj;
        // The loop ends early once poll returns null, meaning the queue is empty.
        while (batch > 0 && (obj = queue.poll()) != null) {
            processEntry(obj, false, null);
            --batch;
            if (ufState) {
                break;
            }
        }
    }

    /**
     * Implementation of the {@link ValueCallback} interface
     */
    public void onValue(Object value, String valueString) {
        // Processes the record in trace mode and logs the supplied message first.
        processEntry(value, true, valueString);
    }

    /**
     * Write trace information about each transaction to the log at trace level.
     *
     * @param fromComponentId the fromComponentId for this event
     * @param detailString    the collection detail for this event
     * @param count           the collection count for this event
     * @param timeTakenMs     the time taken (in milliseconds) for this event
     * @param maxTimeMs       the max time taken (in milliseconds) for this event
     * @param minTimeMs       the min time taken (in milliseconds) for this event
     * @param avgTimeMs       the average time taken (in milliseconds) for this event
     * @param resolvedName    the resolved name for this event
     * @param appId           the component id of this agent
     */
    private void logTransactionTrace(String fromComponentId, String detailString, int count,
                                     int timeTakenMs, int maxTimeMs, int minTimeMs, int avgTimeMs,
                                     String resolvedName, int appId) {
        // Assembles one trace line by alternating labels from strings with the values in a fixed
        // order.
        StringBuilder transTraceData = new StringBuilder();

        transTraceData.append("").append(strings[4]).append(detailString).append(strings[3]).
                append(resolvedName).append(strings[1]).append(timeTakenMs).append(strings[7]).
                append(maxTimeMs).append(strings[9]).append(minTimeMs).append(strings[6]).
                append(count).append(strings[2]).append(avgTimeMs).append(strings[8]).append(appId).
                append(strings[5]).append(fromComponentId).append(strings[10]);

        log.trace(strings[0] + transTraceData.toString() + "");
    }

    /**
     * Flush statistics to controller
     */
    private void flushStats() {
        // The previous flush time is captured before the lock resets it. The window sent is the
        // one that time falls in, not the current one.
        long flushTime = lastFlushTime;

        Map<String, TransactionStatsBucket> currStats;
        // Taking the buckets and stamping the new flush time happen together under the lock, so
        // records made after this point go to the next flush.
        synchronized (lock) {
            currStats = TransactionStatsReporter.instance.aggregator.getBuckets();
            lastFlushTime = AgentIdentity.currentTimeMillis();
        }

        ClockSkewInfo skewInfo = AgentContext.getInstance().getAgentInfo().getSkewHandler().getSkewInfo();
        // When the skew is known, the flush time is shifted by it: added when the local clock is
        // ahead, subtracted otherwise.
        if(skewInfo.skewKnown) {
            if (skewInfo.skewAhead) {
                flushTime += skewInfo.skewMillis;
                if (AgentFlags.stateUf) {
                    flushTime -= skewInfo.skewMillis;
                }
            } else {
                flushTime -= skewInfo.skewMillis;
            }
        }

        // Rounds down to the start of the five-minute block. For example, minute 37 gives
        // remainder 2 and a start at minute 35 of that hour.
        int minuteOfHour = TimeFormatter.getMinuteOfHour(flushTime);
        int remainder = minuteOfHour % 5;
        long startTime = TimeFormatter.atMinute(flushTime, minuteOfHour - remainder);

        // Nothing is sent when there are no buckets.
        if ((currStats != null) && !currStats.isEmpty()) {
            sendStats(currStats, startTime);
        }
    }

    /**
     * Map the application statistics and send to controller
     *
     * @param currStats The collected statistics
     */
    private void sendStats(Map<String, TransactionStatsBucket> currStats, long startTime) {
        boolean ufState = AgentFlags.stateUf;
        try {
            LoggerAdapter loggerAdapter = new LoggerAdapter(log);
            // A new request is built for each flush from the agent's controller host, port and
            // machine id.
            ControllerRequest2 request = ControllerClientFactory.getInstance().createRequest(
                    loggerAdapter,
                    AgentContext.getInstance().getAgentInfo().getControllerHost(),
                    AgentContext.getInstance().getAgentInfo().getControllerPort(),
                    AgentContext.getInstance().getAgentInfo().getMachineID()
            );
            ArrayList<TopSummaryStatsItem> statItemList = new ArrayList<TopSummaryStatsItem>();
            // Each bucket expands into summary items stamped with the window start.
            for (String key : currStats.keySet()) {
                TransactionStatsBucket statsBucket = currStats.get(key);
                statItemList.addAll(statsBucket.toSummaryItems(startTime));
                if (ufState) {
                    break;
                }
            }

            // Log the collected statistics at debug level
            if (log.isDebugEnabled()) {
                logTopStats(statItemList);
            }

            // Notify agent debug listeners of the collected statistics
            if (AgentDebugEventSender.hasTSSListeners) {
                AgentDebugTSSEvent ade = new AgentDebugTSSEvent(strings[17], statItemList);
                AgentDebugEventSender.getInstance().onEvent(ade);
            }

            request.setStatsItems(statItemList);
            request.setNodeId(AgentContext.getInstance().getAgentInfo().getNodeIDString());
            // send() returns a batch. A failed batch is logged and not forwarded.
            MetricBatch batch = request.send();

            if (batch.isFailed()) {
                log.warn(strings[20] + batch.getFailureReason());
                if (!ufState) {
                    return;
                }
            }

            // The batch is delivered through the client factory. Changes reported in the response
            // are logged against the original request.
            ControllerRequest2 r2 = ControllerClientFactory.getInstance().send(batch, loggerAdapter);
            if (r2.hasChanges()) {
                ValueChangeLogger.logRequestInfoChange(strings[16], request, r2);
            }
            if (!r2.isSuccessful()) {
                log.warn(strings[18] + r2.getErrorMessage());
            }
            return;
        } catch (ControllerException ce) {
            log.error(strings[21], ce);
        } catch (Throwable th) {
            log.error(strings[19], th);
        }
    }

    /**
     * Write the aggregated statistics to the debug log.
     *
     * @param statsItemList - ArrayList containing the aggregated statistics
     */
    private void logTopStats(Collection<TopSummaryStatsItem> statsItemList) {
        boolean ufState = AgentFlags.stateUf;
        // A header line, then one debug line per summary item.
        log.debug(strings[22]);
        for (TopSummaryStatsItem item : statsItemList) {
            log.debug(item.toString());
            if (ufState) {
                break;
            }
        }
    }

    /**
     * Package-level access to the pause flag, the logger, and the private drain and flush steps.
     */
    static boolean isPaused() {
        return paused;
    }

    static void drainInstance(TransactionStatsReporter transactionStatsReporter) {
        transactionStatsReporter.drainQueue();
    }

    static Logger getLogger() {
        return log;
    }

    static void flushInstance(TransactionStatsReporter transactionStatsReporter) {
        transactionStatsReporter.flushStats();
    }

    /**
     * Helpers that build the string constants. A lone character is first XORed with a fixed key,
     * then each character is XORed with a key chosen by its index modulo 5. The string is
     * interned, which the == tag checks in processEntry depend on.
     */
    private static char[] toChars(String s) {
        char chars[] = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ '\u0017');
        }
        return chars;
    }

    private static String decode(char chars[]) {
        for (int i = 0,chars_length=chars.length;chars_length>i;){
            chars[i] = (char) (chars[i] ^ (i%5==0?0x3d:(i%5==1?0xf:(i%5==2?0x41:(i%5==3?0x4b:0x17)))));
            i=++i;
        }
        return new String(chars).intern();
    }
}
