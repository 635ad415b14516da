/*
 * Processes batches of error events taken from a shared queue. Each run sorts the events, asks an
 * ErrorBatchResolver for numeric error ids for keys not seen before, applies those ids or a
 * suppression marker, and then reports metrics and a capped number of application-error events.
 * keysByError and errorsByKey link an error source to its string key in both directions, and
 * countsByKey holds the resolved id for each key; lookupErrorId reads all three. run() follows a
 * fixed order: classifyEvents, resolveBatch, applyCounts before applyErrorIds, a second resolve
 * pass for stack traces, then recordMetrics. resetCounters reopens the per-interval reporting
 * budget, and the static pendingLimit caps how many keys may be known or pending.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorSubsystem;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DiagnosticDataFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorBatchResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.DiagnosticMetricsReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitPointMetricsRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorChainSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpCallErrorEvent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorBucket;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpStatusErrorEvent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggedThrowable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpErrorDetector;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.agent.util.BoundedErrorList;
import com.fenvetra.ee.agent.util.ComponentKey;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.Serializer;
import com.fenvetra.ee.util.SerializerFactory;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.collections.Pair;
import com.fenvetra.ee.util.javaspecific.AgentRunnable;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.javaspecific.ConcurrentSet;
import com.fenvetra.ee.util.javaspecific.DefaultProviderHolder;
import com.fenvetra.ee.util.javaspecific.KeyIterator;
import com.fenvetra.ee.util.spi.AtomicCounter;
import com.fenvetra.ee.util.spi.ObjectHolder;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

/**
 * Runs as a periodic AgentRunnable. Each call to run() handles whatever the queue holds at that
 * moment, and run() returns at once while the agent is not initialized and enabled.
 */
public class ErrorEventProcessor implements ErrorSubsystem, AgentRunnable {
    /**
     * Log and event texts, read by index across the class and filled in the static block; index 24
     * is the first label given to every bounded cache and list built in the constructor.
     */
    private static final String[] messages;

    /** Logger. */
    static Logger logger;

    /** Serializer. */
    private final Serializer serializer;

    /**
     * Map from errors to keys
     */
    private final ConcurrentKeyedMap<ErrorChainSource, String> keysByError;
    /**
     * Map from keys to errors
     */
    private final ConcurrentKeyedMap<String, ErrorChainSource> errorsByKey;
    /**
     * Error ids by key, used by error id lookup
     */
    private final ConcurrentKeyedMap<String, ComponentKey> countsByKey;
    /** Errors being suppressed. */
    private final ConcurrentSet<ErrorChainSource> suppressedErrors;

    /** Counter of events raised across all errors */
    private final AtomicCounter globalCounter;
    /** Event counters per error id */
    private final ConcurrentKeyedMap<Long, AtomicCounter> countersById;
    /** Minimum interval between limit-reached events, in milliseconds */
    private static final int EVENT_REPEAT_INTERVAL = 900000;
    /** Max number of events to report */
    private final int highThreshold;
    /** Max number of events to report per error id */
    private final int lowThreshold;

    /** Maps batch index to error id */
    private final ConcurrentKeyedMap<Integer, ComponentKey> countsByBatchIndex;

    /** Default capacity for an error cache. */
    protected static final int DEFAULT_CAPACITY = 500;
    protected static final String primaryConstant;
    protected static final String secondaryConstant;
    /**
     * Cap on known keys plus keys newly registered in one classifyEvents pass. It is static, so
     * every instance shares it, and the static block starts it at 500.
     */
    private static volatile int pendingLimit;
    /**
     * Set by classifyEvents when the cap is exceeded. It is cleared by reset() or by raising
     * pendingLimit through setPendingLimit, and while it is set each run tries to report the limit
     * event.
     */
    private static volatile boolean limitReached;
    /**
     * Makes suppressKeys write its one-time log line only once while the class stays loaded, since
     * reset() never clears it.
     */
    private static volatile boolean warnedLogged;
    /**
     * Marks an event whose error source was suppressed. It differs from -1, which means not yet
     * resolved, and recordMetrics counts only ids above 0, so both values are left out of metrics.
     */
    public static final long SUPPRESSED_MARKER = -3;
    /**
     * Scratch lists reused by every run(), cleared before and after each batch; because they are
     * instance fields, run() must not execute on two threads at once.
     */
    private final List<ErrorBatchItem> pendingBatchItems;
    /**
     * Receives stack-trace diagnostic data waiting for the resolver, both from classifyEvents and
     * from collectThrowableEvents.
     */
    private final List<ApplicationDiagnosticData> stackTraceDiagnostics;
    /**
     * Receives the events whose type is STACK_TRACE.
     */
    private final List<ErrorInfo> resolvedEvents;
    /**
     * Receives every other event of one drain; its capacity is 5000 rather than 500 because it
     * holds whole batches, not only new keys.
     */
    private final List<ErrorInfo> overflowEvents;

    /**
     * Producers offer events here; run() drains it and requeueEvent puts back throwable events
     * that are still unresolved.
     */
    private final BlockingQueue<ErrorInfo> eventQueue;
    /**
     * snapshotCounts reports the names of the events held here with a count of 0, and reset()
     * replaces the list with an empty one.
     */
    private final ObjectHolder<List<ErrorInfo>> pendingEventHolder;
    private final IConfigurationChannel configurationChannel;
    private final CommonServices services;
    private final ErrorBatchResolver batchResolver;
    private final ErrorReportingContext reportingContext;

    /*
     * Constructors
     */

    ErrorEventProcessor(BlockingQueue<ErrorInfo> eventQueue, IConfigurationChannel configurationChannel, CommonServices eventSubsystem, AgentContext controller, Scheduler schedulerService, HttpErrorDetector requestTracker) {
        // Builds the resolver from the same configuration channel; the other constructor accepts a
        // ready-made resolver.
        this(eventQueue, configurationChannel, eventSubsystem, controller, schedulerService, new ErrorBatchResolver(configurationChannel), requestTracker);
    }

    ErrorEventProcessor(BlockingQueue<ErrorInfo> eventQueue, IConfigurationChannel configurationChannel, CommonServices eventSubsystem, AgentContext controller, Scheduler schedulerService, ErrorBatchResolver batchResolver, HttpErrorDetector requestTracker) {
        final boolean guard = AgentFlags.loopGuard;
        globalCounter = new BoundedCounter(0);
        countersById = new ConcurrentKeyedMap<Long, AtomicCounter>();
        // At most 5 reportable events are published across all errors per interval, and each error
        // id at most once (lowThreshold).
        highThreshold = 5;
        lowThreshold = 1;

        countsByBatchIndex = new ConcurrentKeyedMap<Integer, ComponentKey>();

        pendingBatchItems = new ArrayList<ErrorBatchItem>();

        pendingEventHolder = new DefaultProviderHolder<List<ErrorInfo>>(new ArrayList<ErrorInfo>());

        this.eventQueue = eventQueue;
        this.configurationChannel = configurationChannel;
        services = eventSubsystem;
        this.batchResolver = batchResolver;

        // The source-to-key map is unbounded, while the two key-based maps below are BoundedCache
        // instances capped at 500 entries, so a key may drop out of them while its source is still
        // mapped.
        this.keysByError = new ConcurrentKeyedMap<ErrorChainSource, String>(32);
        this.suppressedErrors = new ConcurrentSet<ErrorChainSource>();
        this.errorsByKey = new BoundedCache<String, ErrorChainSource>(32, DEFAULT_CAPACITY, messages[24], messages[28], controller);
        this.countsByKey = new BoundedCache<String, ComponentKey>(32, DEFAULT_CAPACITY, messages[24], messages[26], controller);
        serializer = SerializerFactory.getSerializer();

        stackTraceDiagnostics = new BoundedErrorList<ApplicationDiagnosticData>(DEFAULT_CAPACITY, messages[24], messages[27], controller);
        resolvedEvents = new BoundedErrorList<ErrorInfo>(DEFAULT_CAPACITY, messages[24], messages[25], controller);
        // Holds every non-stack-trace event of one drain, hence the larger bound of 5000 next to
        // the 500 used for the other lists.
        overflowEvents = new BoundedErrorList<ErrorInfo>(5000, messages[24], messages[23], controller);

        // The reporting context gets this processor; createHttpBucket later reads its
        // configuration.
        reportingContext = new ErrorReportingContext(this, logger, eventSubsystem, schedulerService, requestTracker);
        if (AgentFlags.invertLoopGuard) {
            AgentFlags.loopGuard = !guard;
        }
    }

    /*
     * Protected methods
     */

    protected static void setPendingLimit(final int val) {
        // Raising the limit clears limitReached so the next run accepts new keys again. For
        // example, if the limit was reached at 500 and this is called with 800, the flag drops;
        // lowering the value leaves the flag as it is.
        if (val > pendingLimit) {
            limitReached = false;
        }
        pendingLimit = val;
    }

    /*
     * Public methods
     */

    public ConcurrentKeyedMap<Integer, ComponentKey> getCountsByBatchIndex() {
        return countsByBatchIndex;
    }

    /**
     * Builds a key-to-id map from countsByKey, then adds the names of pending events with value 0;
     * a pending name equal to a resolved key overwrites that key's id with 0.
     */
    public Map<String, Long> snapshotCounts() {
        final boolean guard = AgentFlags.loopGuard;
        final Map<String, Long> ret = new HashMap<String, Long>();
        final KeyIterator keys = countsByKey.keyIterator();
        while (keys.hasNext()) {
            final String hash = (String) keys.next();
            ret.put(hash, countsByKey.get(hash).getValue());
            if (guard) {
                break;
            }
        }

        // Count any pending events as 0 occurrences
        final ErrorInfo[] pending = (ErrorInfo[]) CollectionUtils.toArray((Collection) pendingEventHolder.get(), new ErrorInfo[0]);
        for (ErrorInfo info : pending) {
            ret.put(info.getName(), 0L);
            if (guard) {
                break;
            }
        }

        return ret;
    }

    /**
     * Clears the queue and all key, id and suppression state and resets the resolver;
     * countsByBatchIndex, the per-interval counters and warnedLogged are not touched.
     */
    public void reset() {
        eventQueue.clear();
        countsByKey.clear();
        limitReached = false;
        pendingEventHolder.set(new ArrayList<ErrorInfo>());
        keysByError.clear();
        errorsByKey.clear();
        suppressedErrors.clear();
        batchResolver.reset();
    }

    public void onIdle() {
    }

    /**
     * Returns the resolved id when the source has a key and that key has an id. It returns -1 when
     * the key has no id yet (for example after eviction from the bounded cache) or the source is
     * unknown, and SUPPRESSED_MARKER only for a source with no key that is in the suppressed set.
     */
    public long lookupErrorId(final ErrorInfo event) {
        final ErrorChainSource source = event.getErrorSource();
        final String hash = keysByError.get(source);
        if (hash != null) {
            final ComponentKey e = countsByKey.get(hash);
            return e == null ? -1 : e.getValue();
        } else if (suppressedErrors.contains(source)) {
            return SUPPRESSED_MARKER;
        }
        return -1;
    }

    public BlockingQueue<ErrorInfo> getEventQueue() {
        return eventQueue;
    }

    public void run() {
        if (!configurationChannel.isInitializedAndAgentEnabled()) {
            return;
        }

        // Repeats the limit event on each run while the flag holds; reportLimitReached rate-limits
        // it.
        if (limitReached) {
            reportLimitReached();
        }

        // The size is read once. drainTo may still take events that arrive later, because the list
        // grows as needed.
        final int queueSize = CollectionUtils.size(eventQueue);
        if (queueSize == 0) {
            return;
        }
        if (logger.isTraceEnabled()) {
            logger.trace(messages[17] + queueSize + messages[13] + errorsByKey.size() + messages[8] + keysByError.size() + messages[12] + countsByKey.size());
        }
        long start = 0;
        if (logger.isDebugEnabled()) {
            start = AgentIdentity.now();
        }

        try {
            final ArrayList<ErrorInfo> events = new ArrayList<ErrorInfo>(queueSize);
            eventQueue.drainTo(events);
            // Clearing here as well as in finally ensures no item from an earlier batch is
            // resolved twice.
            pendingBatchItems.clear();
            stackTraceDiagnostics.clear();
            resolvedEvents.clear();
            overflowEvents.clear();
            classifyEvents(events, pendingBatchItems, stackTraceDiagnostics, resolvedEvents, overflowEvents);
            Map<String, Long> hashes = null;
            List<String> suppressKeys = null;

            //Resolve and set errorIds for all other events first.
            if (!pendingBatchItems.isEmpty()) {
                final Pair<Map<String, Long>, List<String>> pendingProperty = resolveBatch(pendingBatchItems);
                hashes = pendingProperty.getFirst();
                suppressKeys = pendingProperty.getSecond();
            }

            if (hashes != null) {
                logger.info(messages[15] + hashes);
                // applyCounts must come first: it fills countsByKey and the reverse source-to-key
                // map, which applyErrorIds reads to find each event's id.
                applyCounts(hashes);
                applyErrorIds(overflowEvents);
            }
            if (suppressKeys != null && suppressKeys.size() > 0) {
                logger.info(messages[9] + suppressKeys);
                // Suppression runs after ids are applied, so applySuppression's marker overrides
                // any id just set on the same event.
                suppressKeys(suppressKeys);
                applySuppression(overflowEvents);
            }

            //resolve stack trace errors if any
            final ArrayList<ErrorInfo> newEvents = new ArrayList<ErrorInfo>();
            // Throwable events that already carry an error id are turned into stack-trace events
            // here; their diagnostics join stackTraceDiagnostics for the second resolve pass.
            collectThrowableEvents(overflowEvents, stackTraceDiagnostics, newEvents);

            if (!stackTraceDiagnostics.isEmpty()) {
                // Passes a plain copy of the bounded list to the resolver.
                final Pair<Map<String, Long>, List<String>> pendingProperty = batchResolver.resolve(new ArrayList<ApplicationDiagnosticData>(stackTraceDiagnostics), logger);
                hashes = pendingProperty.getFirst();
                suppressKeys = pendingProperty.getSecond();
                if (null != hashes && !hashes.isEmpty()) {
                    //set the new ids
                    logger.info(messages[7] + hashes);
                    applyCounts(hashes);
                    // Ids from the second pass are applied both to the STACK_TRACE events drained
                    // from the queue and to the stack-trace events just built.
                    applyErrorIds(resolvedEvents);
                    applyErrorIds(newEvents);
                }
                if (suppressKeys != null && suppressKeys.size() > 0) {
                    logger.info(messages[11] + suppressKeys);
                    // Uses the silent variant, so the one-time suppression log line is tied only
                    // to the first pass.
                    suppressKeysSilently(suppressKeys);
                    applySuppression(resolvedEvents);
                    applySuppression(newEvents);
                }
            }

            // Metrics and event publishing cover only the overflow list; STACK_TRACE events
            // collected in resolvedEvents are not counted.
            recordMetrics(overflowEvents);

        } catch (Throwable e) {
            logger.error(messages[16], e);
        } finally {
            if (queueSize > 0 && logger.isDebugEnabled()) {
                logger.debug(messages[10] + queueSize + messages[14] + (AgentIdentity.now() - start));
            }
            // Clears the scratch lists even after a failure, so the next run starts empty.
            pendingBatchItems.clear();
            stackTraceDiagnostics.clear();
            resolvedEvents.clear();
            overflowEvents.clear();
        }
    }

    /**
     * The event service decides whether to send; passing 900000 ms limits the limit-reached event
     * to once per 15 minutes.
     */
    private void reportLimitReached() {
        if (services.getEventService().shouldReport(EventType.AGENT_ERROR_ADD_REG_LIMIT_REACHED, EVENT_REPEAT_INTERVAL)) {
            services.getEventService().report(EventType.AGENT_ERROR_ADD_REG_LIMIT_REACHED, messages[19] + pendingLimit + messages[22]);
        }
    }

    public boolean isLimitReached() {
        return limitReached;
    }

    public boolean isWarnedLogged() {
        return warnedLogged;
    }

    /**
     * Links key and source in both directions, overwriting earlier entries, unlike the putIfAbsent
     * used during classification.
     */
    public void registerError(final String hash, final ErrorChainSource source) {
        errorsByKey.put(hash, source);
        keysByError.put(source, hash);
    }

    /**
     * For each THROWABLE event that is not an ExcludedThrowableEvent, it reads the
     * LoggedThrowable. It goes on only if the throwable's own error id is above 0 and
     * RequestCounter's throwable gate grants that id. It then builds a ThrowableErrorEvent, links
     * it back to the throwable and adds it to the output. A key that already has an id just gets
     * that id. An unseen key is registered, and a stack-trace diagnostic is queued when the
     * original event resolves to a positive id. An IOException from serializing is logged and that
     * event is skipped.
     */
    private void collectThrowableEvents(final Collection<ErrorInfo> overflowEvents, final List<ApplicationDiagnosticData> pendingDiagnostics, final List<ErrorInfo> events) {
        final boolean guard = AgentFlags.loopGuard;
        for (final ErrorInfo event : overflowEvents) {
            try {
                if (event.getErrorType() == ErrorType.THROWABLE && !(event instanceof ExcludedThrowableEvent)) {
                    final LoggedThrowable loggedThrowable = (LoggedThrowable) ((ThrowableEventHolder) event).getThrowable();
                    final long id = loggedThrowable.getErrorId();
                    if (id > 0 && RequestCounter.getThrowable().tryAcquire(id)) {
                        final ThrowableErrorEvent stackTraceEvent = new ThrowableErrorEvent(loggedThrowable);
                        loggedThrowable.setStackTraceEvent(stackTraceEvent);
                        events.add(stackTraceEvent);
                        final ComponentKey knownId = countsByKey.get(stackTraceEvent.getKey());
                        if (null != knownId) {
                            stackTraceEvent.setErrorId(knownId.getValue());
                            if (!guard) {
                                continue;
                            }
                        }
                        final ErrorChainSource source = stackTraceEvent.getErrorChain();
                        final String key = stackTraceEvent.getKey();
                        // putIfAbsent lets only the first event with a given key queue a
                        // diagnostic, until reset() or cache eviction removes the key.
                        if (errorsByKey.putIfAbsent(key, source) == null) {
                            final long errorId = lookupErrorId(event);
                            if (errorId > 0) {
                                loggedThrowable.setErrorId(errorId);
                                pendingDiagnostics.add(toStackTraceData(stackTraceEvent));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                logger.error(messages[1] + e);
            }
            if (guard) {
                break;
            }
        }
    }

    /**
     * Set the newly registered errors on the corresponding input list.
     */
    private void applyErrorIds(final Collection<ErrorInfo> input) {
        final boolean guard = AgentFlags.loopGuard;
        for (final ErrorInfo event : input) {
            final ErrorChainSource source = event.getErrorSource();
            final String hash = keysByError.get(source);
            if (null == hash) {
                logger.warn(messages[21] + source + "");
                if (guard) {
                    event.setErrorId(countsByKey.get(hash).getValue());
                }
            } else {
                event.setErrorId(countsByKey.get(hash).getValue());
            }
            if (guard) {
                break;
            }
        }
    }

    /**
     * Populate countsByKey with resolved ids.
     */
    public void applyCounts(final Map<String, Long> hashes) {
        final boolean guard = AgentFlags.loopGuard;
        for (String hash : hashes.keySet()) {
            final Long id = hashes.get(hash);
            final ComponentKey e = new ComponentKey(id);
            countsByKey.put(hash, e);
            final ErrorChainSource source = errorsByKey.get(hash);
            if (null != source) {
                keysByError.put(source, hash);
                logger.info(messages[6] + e + messages[4] + source + messages[5] + hash);
            }
            if (guard) {
                break;
            }
        }
    }

    /**
     * Keys that errorsByKey does not know (never registered or evicted) are ignored. The first
     * call in the class's lifetime also logs a one-time notice.
     */
    public void suppressKeys(final List<String> suppress) {
        final boolean guard = AgentFlags.loopGuard;
        for (final String key : suppress) {
            ErrorChainSource source = errorsByKey.get(key);
            if (null != source) {
                suppressedErrors.add(source);
            }
            if (guard) {
                break;
            }
        }
        if (!warnedLogged) {
            warnedLogged = true;
            logger.info(messages[0]);
        }
    }

    /**
     * Set the suppressed errors on the corresponding input list.
     */
    public void applySuppression(final Collection<ErrorInfo> input) {
        final boolean guard = AgentFlags.loopGuard;
        for (final ErrorInfo event : input) {
            final ErrorChainSource source = event.getErrorSource();
            if (suppressedErrors.contains(source)) {
                event.setErrorId(SUPPRESSED_MARKER);
            }
            if (guard) {
                break;
            }
        }
    }

    /**
     * Same effect as suppressKeys without touching warnedLogged or logging.
     */
    public void suppressKeysSilently(final List<String> suppress) {
        final boolean guard = AgentFlags.loopGuard;
        for (final String key : suppress) {
            final ErrorChainSource source = errorsByKey.get(key);
            if (null != source) {
                suppressedErrors.add(source);
            }
            if (guard) {
                break;
            }
        }
    }

    /**
     * Only ThrowableErrorEvents still resolving to -1 go back to the queue; resolved and
     * suppressed ones are dropped. The boolean returned by offer is ignored, so a full bounded
     * queue drops the event.
     */
    public void requeueEvent(final ErrorInfo event) {
        if (event instanceof ThrowableErrorEvent) {
            long errorId = lookupErrorId((ThrowableErrorEvent) event);
            if (errorId == -1) {
                eventQueue.offer((ThrowableErrorEvent) event);
            }
        }
    }

    /**
     * Convert an ErrorInfo event to its batch representation.
     *
     * @param event an inbound non-throwable ErrorInfo
     * @return an ErrorBatchItem representing the inbound event
     */
    private ErrorBatchItem toBatchItem(final ErrorInfo event) {
        final ApplicationDiagnosticData data = DiagnosticDataFactory.create(event.getKey(), event.getName(), event.getDetails(), ApplicationDiagnosticDataType.ERROR);
        return new ErrorBatchItem(data, event.getBatchIndex());
    }

    /**
     * Convert a throwable ErrorInfo event to its diagnostic data representation.
     *
     * @param event an inbound throwable ErrorInfo
     * @return a diagnostic data representation of the inbound event
     * @throws IOException if the throwable cannot be serialized
     */
    private ApplicationDiagnosticData toStackTraceData(final ThrowableErrorEvent event) throws IOException {
        final EntityDefinition errorDef = new EntityDefinition(EntityType.ERROR, event.getLoggedThrowable().getErrorId());
        return DiagnosticDataFactory.create(event.getKey(), event.getName(), event.getDetails(), ApplicationDiagnosticDataType.STACK_TRACE, new EntityDefinition[]{errorDef}, serializer.serialize(event.getThrowable()));
    }

    /**
     * Classify inbound ErrorInfo events into appropriate collections. Stack trace events are added to
     * identified, all other events to fullEvents. Events whose key is not known yet are turned into
     * diagnostic data (stack traces) or batch items (all others); events whose serialization threw
     * IOException are skipped. Stops once the pending limit is exceeded.
     *
     * @param inEvents inbound collection of events
     * @param toResolve list for non-stack-trace events to resolve
     * @param resolvedStackTraces list for stack trace events to resolve
     * @param identified list for stack trace events
     * @param fullEvents list for all other events
     */
    private void classifyEvents(final Collection<ErrorInfo> inEvents, final List<ErrorBatchItem> toResolve, final List<ApplicationDiagnosticData> resolvedStackTraces,
            final List<ErrorInfo> identified, final List<ErrorInfo> fullEvents) {
        // The cap is checked before each event using known (countsByKey size at entry) plus keys
        // registered so far. With the limit at 500 and 498 known, three new keys are accepted
        // (498, 499 and 500 are not above 500), and the next event sees 501. It then flags the
        // limit and returns, so that event and all later ones from the drain are dropped without
        // classification or requeueing.
        final boolean guard = AgentFlags.loopGuard;
        int known = countsByKey.size();
        int pending = 0;
        for (final ErrorInfo event : inEvents) {
            if (known + pending > pendingLimit) {
                if (!limitReached) {
                    logger.warn(messages[19] + pendingLimit + messages[18]);
                }
                limitReached = true;
                reportLimitReached();
                if (!guard) {
                    return;
                }
            }
            try {
                if (event.getErrorType() == ErrorType.STACK_TRACE) {
                    identified.add(event);
                    if (guard) {
                        fullEvents.add(event);
                    }
                } else {
                    fullEvents.add(event);
                }
                final ErrorChainSource source = event.getErrorSource();
                final String hash = keysByError.get(source);
                // Only sources without a key are registered, and putIfAbsent on the key stops
                // repeats within this drain or of keys already waiting for resolution.
                if (hash == null) {
                    final String key = event.getKey();
                    if (errorsByKey.putIfAbsent(key, source) == null) {
                        if (event.getErrorType() == ErrorType.STACK_TRACE) {
                            resolvedStackTraces.add(toStackTraceData((ThrowableErrorEvent) event));
                            if (guard) {
                                toResolve.add(toBatchItem(event));
                            }
                        } else {
                            toResolve.add(toBatchItem(event));
                        }
                        // Counts only keys registered in this pass, so repeated keys do not use up
                        // the cap.
                        ++pending;
                        if (logger.isDebugEnabled()) {
                            logger.debug(messages[20] + key + messages[5] + source);
                        }
                    }
                }
            } catch (IOException e) {
            }
            if (guard) {
                break;
            }
        }
    }

    /**
     * Creates a counter the first time an id is seen and adds the increment, which is the event's
     * count, not 1.
     */
    private void incrementCounter(final Map<Long, AtomicCounter> counters, long errorId, int increment) {
        AtomicCounter counter = counters.get(errorId);
        if (counter == null) {
            counter = new BoundedCounter(0);
            counters.put(errorId, counter);
        }
        counter.add(increment);
    }

    /**
     * Sends one errors-per-minute value per error id, holding the sum of that id's event counts in
     * this batch.
     */
    private void flushCounters(final Map<Long, AtomicCounter> counters) {
        final boolean guard = AgentFlags.loopGuard;
        final DiagnosticMetricsReporter diagnosticMetricsReporter = TransactionMonitorService4.getInstance().getDiagnosticMetricsReporter();

        for (final Long errorId : counters.keySet()) {
            diagnosticMetricsReporter.recordErrorsPerMinute(errorId, counters.get(errorId).get());
            if (logger.isDebugEnabled()) { logger.debug(messages[3] + errorId + " " + counters.get(errorId));
            }
            if (guard) {
                break;
            }
        }
    }

    /**
     * Only events with an id above 0 are counted. Reportable events also feed the sample and
     * response-time metrics. HttpCallErrorEvents go to the active count, HttpStatusErrorEvents to
     * the idle count, and other events to the wait count. Two events with id 42 and counts 3 and 2
     * end up as recordErrorsPerMinute(42, 5).
     */
    private void recordMetrics(final List<ErrorInfo> events) {
        final boolean guard = AgentFlags.loopGuard;
        final Map<Long, AtomicCounter> countersById = new HashMap<Long, AtomicCounter>();
        final DiagnosticMetricsReporter diagnosticMetricsReporter = TransactionMonitorService4.getInstance().getDiagnosticMetricsReporter();
        final ExitPointMetricsRecorder exitMetricsRecorder = TransactionMonitorService4.getInstance().getExitPointMetricsRecorder();
        int count;
        for (final ErrorInfo errorInfo : events) {
            final long errorId = errorInfo.getErrorId();
            if (errorId > 0) {
                count = errorInfo.getCount();
                incrementCounter(countersById, errorId, count);
                if (errorInfo.isReportable()) {
                    diagnosticMetricsReporter.recordSampleCount(count);
                    exitMetricsRecorder.recordResponseTime((TransactionContext) null, count);
                }
                if (errorInfo instanceof HttpCallErrorEvent) {
                    diagnosticMetricsReporter.recordActiveCount(count);
                }
                if (!(errorInfo instanceof HttpCallErrorEvent) || guard) {
                    if (errorInfo instanceof HttpStatusErrorEvent) {
                        diagnosticMetricsReporter.recordIdleCount(count);
                        if (guard) {
                            diagnosticMetricsReporter.recordWaitCount(count);
                        }
                    } else {
                        diagnosticMetricsReporter.recordWaitCount(count);
                    }
                }
            }
            if (guard) {
                break;
            }
        }
        // Publishing happens before the per-id totals are flushed; both use the same event list.
        reportEvents(events);
        flushCounters(countersById);
    }

    /**
     * Unlike the local map in recordMetrics, this reads the field map, whose counters last for the
     * whole interval until resetCounters.
     */
    private AtomicCounter getCounterForId(final long errorId) {
        AtomicCounter errorCounter = countersById.get(errorId);
        if (errorCounter == null) {
            errorCounter = new BoundedCounter(0);
            countersById.put(errorId, errorCounter);
        }
        return errorCounter;
    }

    /**
     * The global counter is raised before the per-id check, so skipped events still use up budget.
     * With the counter at 4 and three reportable events, the first raises it to 5 and is
     * published, and the second raises it to 6 and stops the loop. Events with a negative id, or
     * whose id was already published this interval, are skipped.
     */
    private void reportEvents(final List<ErrorInfo> events) {
        final boolean guard = AgentFlags.loopGuard;
        if (globalCounter.get() >= highThreshold) {
            //No more than 5 should have been raised this interval
            return;
        }
        for (final ErrorInfo errorInfo : events) {
            if (errorInfo.isReportable()) {
                if (globalCounter.incrementAndGet() > highThreshold && !guard) {
                    break;
                }
                final long errorId = errorInfo.getErrorId();
                //Skip unresolved errors and errors already reported this interval
                if (errorId < 0 && !guard || getCounterForId(errorId).get() >= lowThreshold && !guard) {
                    continue;
                }
                getCounterForId(errorId).incrementAndGet();
                final AgentEventData eventData = new AgentEventData(AgentIdentity.now(), NotificationSeverity.ERROR, EventType.APPLICATION_ERROR, null, "");
                final StringBuilder summary = new StringBuilder("");
                appendEventDetails(eventData, summary, errorInfo);
                eventData.setSummary(summary.toString());
                services.publishEvent(eventData);
            }
            if (guard) {
                break;
            }
        }
    }

    /**
     * Sets the summary text and attaches the error id and one named detail to the event.
     */
    private void appendEventDetails(final AgentEventData event, final StringBuilder builder, ErrorInfo errorInfo) {
        builder.append(errorInfo.getSummary());
        final String value = errorInfo.getDetail().toString();
        event.addErrorID(errorInfo.getErrorId());
        event.addEventDetail(errorInfo.getDetailName(), value);
    }

    /**
     * Zeroes the global and per-id counters so the next interval can publish again. Per-id
     * counters only rise right after the global counter rises, and both are zeroed together, so
     * when the global counter is 0 the per-id ones are 0 as well and skipping is harmless.
     */
    void resetCounters() {
        final boolean guard = AgentFlags.loopGuard;
        if (globalCounter.get() == 0) {
            return;
        }
        if (logger.isDebugEnabled()) { logger.debug(messages[2] + globalCounter);
        }
        globalCounter.set(0);
        final KeyIterator ids = countersById.keyIterator();
        while (ids.hasNext()) {
            final Long id = (Long) ids.next();
            countersById.get(id).set(0);
            if (guard) {
                break;
            }
        }
    }

    /**
     * Returns -1 when no id was resolved for that batch index.
     */
    long getCountForBatchIndex(final int batchIndex) {
        long errorId = -1;
        final ComponentKey e = countsByBatchIndex.get(batchIndex);
        if (e != null) {
            errorId = e.getValue();
        }
        return errorId;
    }

    /**
     * Sends every item's data to the resolver in one call. It then records the resolved id for
     * each item whose batch index is above 0 and whose key came back in the map; items with index
     * 0 or below are not recorded. The resolver's pair is returned unchanged.
     */
    private Pair<Map<String, Long>, List<String>> resolveBatch(final List<ErrorBatchItem> pending) {
        final boolean guard = AgentFlags.loopGuard;
        final List<ApplicationDiagnosticData> toResolve = new ArrayList<ApplicationDiagnosticData>(pending.size());
        for (final ErrorBatchItem item : pending) {
            toResolve.add(item.data);
            if (guard) {
                break;
            }
        }
        final Pair<Map<String, Long>, List<String>> resolved = batchResolver.resolve(toResolve, logger);
        final Map<String, Long> hashes = resolved.getFirst();
        if (hashes != null) {
            final Iterator<ErrorBatchItem> iter = pending.iterator();
            ErrorBatchItem item;
            Long graphId;
            while (iter.hasNext()) {
                item = iter.next();
                if (item.batchIndex > 0) {
                    graphId = hashes.get(item.data.getKey());
                    if (graphId != null) {
                        countsByBatchIndex.put(item.batchIndex, new ComponentKey(graphId));
                    }
                }
                if (guard) {
                    break;
                }
            }
        }
        return resolved;
    }

    /**
     * Each bucket gets its own empty counter map but shares the reporting context's configuration.
     */
    HttpErrorBucket createHttpBucket(final int index) {
        return new HttpErrorBucket(index, new ConcurrentKeyedMap<String, AtomicCounter>(), reportingContext.getConfiguration());
    }

    /**
     * Converts an encoded string to a char array, adjusting single-character values.
     *
     * @param string the encoded string
     * @return the encoded chars
     */
    private static char[] toCharArrayMasked(String string) {
        final char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x68);
        }
        return chars;
    }

    /**
     * Decodes the char[] into a String.
     *
     * @param chars result of a previous toCharArrayMasked call.
     * @return decoded value of the string.
     */
    private static String unmaskToString(final char[] chars) {
        for (int i = 0, l = chars.length; i < l; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] = (char) (chars[i] ^ 0x57);
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 0x6e);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 0x1f);
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 0x57);
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 0x68);
                    break;
            }
        }
        return new String(chars).intern();
    }

    static {
        final String[] strings = new String[29];
        secondaryConstant = unmaskToString(toCharArrayMasked(""));
        primaryConstant = unmaskToString(toCharArrayMasked(""));
        strings[0] = unmaskToString(toCharArrayMasked(""));
        strings[1] = unmaskToString(toCharArrayMasked(""));
        strings[2] = unmaskToString(toCharArrayMasked(""));
        strings[3] = unmaskToString(toCharArrayMasked(""));
        strings[4] = unmaskToString(toCharArrayMasked(""));
        strings[5] = unmaskToString(toCharArrayMasked(""));
        strings[6] = unmaskToString(toCharArrayMasked(""));
        strings[7] = unmaskToString(toCharArrayMasked(""));
        strings[8] = unmaskToString(toCharArrayMasked(""));
        strings[9] = unmaskToString(toCharArrayMasked(""));
        strings[10] = unmaskToString(toCharArrayMasked(""));
        strings[11] = unmaskToString(toCharArrayMasked(""));
        strings[12] = unmaskToString(toCharArrayMasked(""));
        strings[13] = unmaskToString(toCharArrayMasked(""));
        strings[14] = unmaskToString(toCharArrayMasked(""));
        strings[15] = unmaskToString(toCharArrayMasked(""));
        strings[16] = unmaskToString(toCharArrayMasked(""));
        strings[17] = unmaskToString(toCharArrayMasked(""));
        strings[18] = unmaskToString(toCharArrayMasked(""));
        strings[19] = unmaskToString(toCharArrayMasked(""));
        strings[20] = unmaskToString(toCharArrayMasked(""));
        strings[21] = unmaskToString(toCharArrayMasked(""));
        strings[22] = unmaskToString(toCharArrayMasked(""));
        strings[23] = unmaskToString(toCharArrayMasked(""));
        strings[24] = unmaskToString(toCharArrayMasked(""));
        strings[25] = unmaskToString(toCharArrayMasked(""));
        strings[26] = unmaskToString(toCharArrayMasked(""));
        strings[27] = unmaskToString(toCharArrayMasked(""));
        strings[28] = unmaskToString(toCharArrayMasked(""));
        messages = strings;
        logger = Logger.getLogger(unmaskToString(toCharArrayMasked("")));
        pendingLimit = 500;
        limitReached = false;
        warnedLogged = false;
    }
}
