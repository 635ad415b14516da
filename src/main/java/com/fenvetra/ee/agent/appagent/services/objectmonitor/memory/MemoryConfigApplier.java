/*
 * Keeps a registry of sampled objects for memory diagnostics and applies memory settings to it.
 * Objects arrive through trackObjectData or registerSnapshot and are grouped under a string name.
 * They wait in name-keyed caches until the name has a ComponentKey, and after that they join the
 * id-keyed set for that entry. registerInfo handles MemorySnapshot records the same way, evicting
 * the least recently used name once capacity is reached. The constructor schedules two recurring
 * tasks that receive this instance, and the periodic report methods turn per-id samples into
 * growth figures for the metrics reporter and the tracking service.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciConfigurable;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectTrackingService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectTracker;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.MemoryLimits;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.ContentSummaryManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorBatchResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodDataExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.DiagnosticMetricsReporter;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.agent.util.CacheBuilder;
import com.fenvetra.ee.agent.util.ComponentKey;
import com.fenvetra.ee.agent.util.IdentityMap;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.SqlCache;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.memory.MemoryConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.ObjectCountTracker;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.ObjectSet;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.memory.MemoryCalculatorControl;
import com.fenvetra.ee.util.memory.MemoryCalculatorFactory;
import com.fenvetra.ee.util.memory.MemoryCalculatorManager;
import com.fenvetra.ee.util.memory.MemoryLogWriter;
import com.fenvetra.ee.util.memory.MemoryObserver;
import com.fenvetra.ee.util.reflect.ClassNameUtil;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.AtomicCounter;
import com.fenvetra.ee.util.spi.LongCounter;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Instances are shared between caller threads and the scheduled tasks. The two recency maps are
 * guarded by their own monitors, while the caches are used without a class-wide lock.
 */
public class MemoryConfigApplier
        implements ObjectTracker {
    /**
     * Message and cache-name texts, looked up by index across the class; each entry is built once
     * at class load by xorChars and then xorToString. It must stay declared above memoryLogger,
     * because static fields initialize in textual order and memoryLogger reads TEXT[51].
     */
    private static final String[] TEXT = {
            xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
            xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
            xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
            xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
            xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
            xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
            xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
            xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
            xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
            xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
            xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
            xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
            xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars(""))};

    /**
     * Main logger for registration, eviction and limit messages; getLog hands it to package code.
     */
    private static final Logger logger = Logger.getLogger(xorToString(xorChars("")));

    /**
     * Separate logger that the constructor wraps for the memory calculator manager and its
     * MemoryLogWriter.
     */
    private static final Logger diagnosticsLogger = Logger.getLogger(xorToString(xorChars("")));

    private static final AgentLogger memoryLogger = new LoggerAdapter(Logger.getLogger(TEXT[51]));


    /**
     * Public defaults equal to the initial values of maxObjects, maxCollections and
     * maxMemoryEntries below.
     */
    public static final int MAX_TRACKED_OBJECTS = 200;
    public static final int MAX_ENTRIES = 50;
    public static final int DEFAULT_LIMIT = 50;
    /**
     * Mutable static default that each instance copies into objectLimit when it is constructed, so
     * changing it later does not alter instances that already exist.
     */
    public static int sampleLimit = 250;
    private final int SAMPLE_INTERVAL = 10;
    private final int REFRESH_PERIOD = 60;


    /**
     * Cap on distinct names in entriesByName, checked by registerInfo; volatile, so a value
     * written by setMaxObjects is seen by other threads without locking.
     */
    private volatile int maxObjects = 200;
    private final int maxCollections = 50;
    private final int maxMemoryEntries = 50;
    /**
     * Cap on objects per name or per id in addSnapshot; with the default of 50, the 51st object
     * for one name is refused and logged.
     */
    private int collectionLimit = 50;
    /**
     * Cap on the identity map size, checked by isObjectLimitReached.
     */
    private int objectLimit = sampleLimit;
    /**
     * Counter handed out through getTimeSource; applyConfiguration sets it to 1.
     */
    private final AtomicCounter timeSource = new BoundedCounter(0);


    /**
     * Maps each sampled object to the key string of its entry, comparing by identity rather than
     * equals, so two equal but distinct objects count twice against objectLimit. getEntryId
     * resolves through it, and clearEntry removes an entry's objects from it.
     */
    private final IdentityMap<Object, String> objectKeys = new CacheBuilder()
            .withOptions(EnumSet.of(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS))

            .withOwner(TEXT[32])

            .withName(TEXT[42]).build();

    /**
     * Per-id growth trackers; reportMemoryMetrics walks their keys and recordMemoryMetric feeds
     * samples into them. Every BoundedCache field here is built with capacity 500 and the same
     * owner text.
     */
    private final BoundedCache<Long, ObjectCountTracker> metricsById = new BoundedCache(500, TEXT[32], TEXT[41]);

    /**
     * Id-keyed sets of sampled objects for names that already have a ComponentKey; addSnapshot
     * appends MEMORY objects here and clearEntry drops the whole set.
     */
    private final BoundedCache<Long, ObjectSet<Object>> collectionsById = new BoundedCache(500, TEXT[32], TEXT[38]);

    /**
     * Maps an entry id to a second ComponentKey that getSampleId reads; clearEntry removes from it
     * only when clearing MEMORY entries.
     */
    private final BoundedCache<Long, ComponentKey> sampleEntries = new BoundedCache(500, TEXT[32], TEXT[39]);

    /**
     * MemorySnapshot records by id; registerInfo removes the evicted one and clearInfos empties
     * the cache.
     */
    private final BoundedCache<Long, MemorySnapshot> infosById = new BoundedCache(500, TEXT[32], TEXT[33]);

    /**
     * Cache entries by id. Its keys drive clearType, and reportMemoryMetrics expects an entry here
     * for every id in metricsById.
     */
    private final BoundedCache<Long, MemoryCacheEntry> snapshotsById = new BoundedCache(500, TEXT[32], TEXT[35]);

    /**
     * Maps a label to a ComponentKey. Once a name is present here, addSnapshot switches that name
     * from the name-keyed caches to the id-keyed ones.
     */
    private final BoundedCache<String, ComponentKey> entriesByKey = new BoundedCache(500, TEXT[32], TEXT[37]);

    /**
     * Maps a name to a ComponentKey for MemorySnapshot registrations; maxObjects limits its size
     * in registerInfo.
     */
    private final BoundedCache<String, ComponentKey> entriesByName = new BoundedCache(500, TEXT[32], TEXT[40]);

    /**
     * Recency order of the names seen by registerInfo, used to pick the least recently used name
     * to evict; guarded by its own monitor.
     */
    private final EvictionTrackingMap<String, Object> recentObjectKeys = new EvictionTrackingMap();
    /**
     * Recency order for infosByKey, used by addInfo to choose which name to drop once 50 are held;
     * locked together with that cache.
     */
    private final EvictionTrackingMap<String, Object> recentPageKeys = new EvictionTrackingMap();

    /**
     * Pending objects for names that have no ComponentKey yet; a name's set is created when its
     * first snapshot is stored.
     */
    private final BoundedCache<String, ObjectSet<Object>> collectionsByKey = new BoundedCache(500, TEXT[32], TEXT[36]);

    /**
     * First snapshot stored for each pending name; later snapshots for that name only add their
     * object to the pending set.
     */
    private final BoundedCache<String, MemoryCacheEntry> snapshotsByKey = new BoundedCache(500, TEXT[32], TEXT[31]);

    /**
     * Pending MemorySnapshot records by name; addInfo uses a fixed limit of 50 to decide when to
     * evict.
     */
    private final BoundedCache<String, MemorySnapshot> infosByKey = new BoundedCache(500, TEXT[32], TEXT[34]);

    /**
     * Running counters by id, read by reportSize and removed by clearEntry.
     */
    private final Map<Long, LongCounter> calculators = new SqlCache(500, TEXT[32], TEXT[30]);


    /**
     * Set to 1 by applyConfiguration and exposed through getLevel and setLevel.
     */
    private int level = 1;
    private final IConfigurationChannel configurationChannel;
    private final ErrorBatchResolver metricsChannel;
    private final BciEngineConfig instrumentationSource;
    private final MemoryCalculatorManager memoryCalculatorHolder;
    private final Scheduler scheduler;
    /**
     * Assigned only through setOperationListener and null until then, so code reading it through
     * getOperationListenerOf must allow for null.
     */
    private ContentSummaryManager operationListener;
    /**
     * Set by suspend and cleared by resume; volatile, so other threads see the change.
     */
    private volatile boolean running = false;
    private final MemoryObserver memoryLimits;
    /**
     * Decides whether an id is tracked; recordMemoryMetric calls track when growth is positive and
     * untrack otherwise.
     */
    private final ObjectTrackingService collectionPolicy;
    /**
     * Value stored against every key in both recency maps by this class; only the keys carry
     * meaning.
     */
    private final Object placeholder = new Object();


    /**
     * Rejections counted since the last info-level message in isObjectLimitReached.
     */
    private volatile int rejectedCount = 0;

    /**
     * Builds the calculator manager on the agent's instrumentation with the advanced calculator
     * type, with its log writer under the kernel logs directory, then starts the two recurring
     * jobs.
     */
    public MemoryConfigApplier(IConfigurationChannel configurationChannel, Scheduler scheduler, BciEngineConfig instrumentationSource,
                               AgentContext agentContext, ObjectTrackingService collectionPolicy) {
        int state = AgentFlags.state;
        this.configurationChannel = configurationChannel;
        this.instrumentationSource = instrumentationSource;
        // Created before the calculator manager, which receives it as an argument.
        this.memoryLimits = new ObjectContentSummaryNotifier(agentContext.getCommonServicesProvider().get());

        AgentLogger diagnosticsLogger = new LoggerAdapter(MemoryConfigApplier.diagnosticsLogger);
        MemoryLogWriter logWriter = new MemoryLogWriter(diagnosticsLogger, agentContext.getKernel().getLogsDir());
        this.memoryCalculatorHolder = new MemoryCalculatorManager(agentContext.getInstrumentation(), diagnosticsLogger,
                MemoryCalculatorFactory.CalculatorType.ADVANCED, logWriter, this.memoryLimits);
        // Wraps the same configuration channel; suspend resets it.
        this.metricsChannel = new ErrorBatchResolver(configurationChannel);

        this.scheduler = scheduler;
        // Registration job: first run after 10 seconds, then every 10 seconds; it receives this
        // instance as both arguments.
        scheduler.scheduleAtFixedRate(new ObjectRegistrationTask(this, this), 10L, 10L, AgentTimeUnit.SECONDS);
        // Collection job: first run after 65 seconds, then every 60 seconds.
        scheduler.scheduleAtFixedRate(new ObjectDiagnosticsCollectTask(this, this), 65L, 60L, AgentTimeUnit.SECONDS);
        this.collectionPolicy = collectionPolicy;
        if (state != 0) {
            AgentFlags.toggle = !AgentFlags.toggle;
        }
    }

    // Suspends the sampling (the collect task skips while the flag is set) and drops what was gathered
    public void suspend() {
        // The flag is raised before the caches are emptied, so a collection run that starts during
        // the clearing already sees the suspension.
        this.running = true;
        this.metricsChannel.reset();
        this.snapshotsById.clear();
        this.collectionsById.clear();
        this.sampleEntries.clear();
        this.calculators.clear();
        this.metricsById.clear();
        this.objectKeys.clear();
        this.infosById.clear();
        this.snapshotsById.clear();

        this.entriesByName.clear();
        this.entriesByKey.clear();
        this.infosByKey.clear();

        this.collectionsByKey.clear();
        this.snapshotsByKey.clear();
    }

    /**
     * Forwarded to whichever calculator the manager currently returns.
     */
    public void setBadThreshold(int badThreshold) {
        this.memoryCalculatorHolder.getCalculator().setBadThreshold(badThreshold);
    }

    public void setMemorySizeSamplesPerMinute(int memorySizeSamplesPerMinute) {
        this.memoryCalculatorHolder.getCalculator().setMemorySizeSamplesPerMinute(memorySizeSamplesPerMinute);
    }

    /**
     * Goes to the manager's window setting, not to any limit held in this class.
     */
    public void setTrackingWindow(int window) {
        this.memoryCalculatorHolder.setWindow(window);
    }

    /**
     * Passes the value to the manager's setLimit; it does not change objectLimit or
     * collectionLimit.
     */
    public void setSampleRate(int limit) {
        this.memoryCalculatorHolder.setLimit(limit);
    }

    /**
     * Requires the manager's calculator to implement MemoryCalculatorControl, or the cast throws
     * ClassCastException.
     */
    public void setMemorySizeLibs(Set<String> memorySizeLibs) {
        ((MemoryCalculatorControl) this.memoryCalculatorHolder.getCalculator()).setMemorySizeLibs(memorySizeLibs);
    }

    /**
     * Has the same cast precondition as setMemorySizeLibs.
     */
    public void setMemorySizeClasses(Set<String> memorySizeClasses) {
        ((MemoryCalculatorControl) this.memoryCalculatorHolder.getCalculator()).setMemorySizeClasses(memorySizeClasses);
    }

    /**
     * Clears the flag set by suspend; the caches stay empty until new data is registered.
     */
    public void resume() {
        this.running = false;
    }

    public void setOperationListener(ContentSummaryManager operationListener) {
        this.operationListener = operationListener;
    }

    /**
     * Resets level and the time counter to 1.
     */
    public void applyConfiguration(MemoryConfiguration config) {
        this.level = 1;
        this.timeSource.set(1);
    }

    /**
     * Each of these limits takes effect at the next check; entries already above a lowered limit
     * are not trimmed.
     */
    public void setMaxObjects(int limit) {
        this.maxObjects = limit;
    }

    public void setCollectionLimit(int limit) {
        this.collectionLimit = limit;
    }

    public void setObjectLimit(int limit) {
        this.objectLimit = limit;
    }

    /**
     * Registers a MemorySnapshot by name, or refreshes one already known, and returns true on
     * every path. For a known name it refreshes the recency, then records startTime as the
     * instance count and endTime as the shallow size for the existing id.
     */
    public boolean registerInfo(MemorySnapshot info) {
        String uniqueName = info.name;
        ComponentKey existingKey = this.entriesByName.get(uniqueName);
        // A new name while entriesByName is full frees a slot by evicting the least recently used
        // name. Example: maxObjects 200 with 200 names held and 200 in the recency map; inserting
        // N evicts the oldest name there, say X, and X's id loses its info, its object set and its
        // TRACKED_OBJECT metrics.
        if ((existingKey == null) && (this.entriesByName.size() >= this.maxObjects)) {
            if (logger.isDebugEnabled()) {
                logger.debug(TEXT[2] + this.maxObjects + TEXT[6]);
            }
            ComponentKey replacedKey = null;
            String replacedName = null;
            synchronized (this.recentObjectKeys) {
                // When the recency map holds fewer names than maxObjects, nothing is evicted and
                // the info is still added through addInfo.
                if (this.recentObjectKeys.size() >= this.maxObjects) {
                    // insert with eviction on to find the least recently used name
                    try {
                        this.recentObjectKeys.setEvictionEnabled(true);
                        this.recentObjectKeys.put(uniqueName, this.placeholder);
                        replacedName = this.recentObjectKeys.getLastEvictedKey();
                    } finally {
                        // reset sits in finally so it runs even when put throws.
                        this.recentObjectKeys.reset();
                    }
                    if (replacedName != null) {
                        // The removal from entriesByName happens inside the lock, so the recency
                        // map and the name table change together.
                        replacedKey = this.entriesByName.remove(replacedName);
                    }
                }
            }
            if ((logger.isDebugEnabled()) && (null != replacedKey)) {
                logger.debug(TEXT[4] + replacedName + TEXT[3] + replacedKey + TEXT[5]);
            }
            if (null != replacedKey) {
                this.infosById.remove(replacedKey.getId());
                this.collectionsById.remove(replacedKey.getId());
                // The evicted id's metrics are both unregistered and reset on the reporter.
                getMetricsService().unregisterMetric(ApplicationDiagnosticDataType.TRACKED_OBJECT, replacedKey.getId());
                getMetricsService().resetMetric(ApplicationDiagnosticDataType.TRACKED_OBJECT, replacedKey.getId());
            }
            return addInfo(info);
        }
        if (existingKey == null) {
            return addInfo(info);
        }
        if (logger.isDebugEnabled()) {
            logger.debug(TEXT[7] + info);
        }
        // Refreshing the recency makes this name the last candidate for eviction.
        synchronized (this.recentObjectKeys) {
            this.recentObjectKeys.put(uniqueName, this.placeholder);
        }
        getMetricsService().recordInstanceCount(ApplicationDiagnosticDataType.TRACKED_OBJECT, existingKey.getId(), info.startTime);
        getMetricsService().recordShallowSize(ApplicationDiagnosticDataType.TRACKED_OBJECT, existingKey.getId(), info.endTime);
        return true;
    }

    /**
     * Stores the info in infosByKey and returns true on every path. A name already present, or
     * free room under 50, means a plain put. Otherwise the least recently used name in
     * recentPageKeys makes way for the new one, and when no key is evicted the new info is logged
     * but not stored.
     */
    private boolean addInfo(MemorySnapshot info) {
        String replacedKey = null;
        MemorySnapshot replacedInfo = null;
        String uniqueName = info.name;
        if ((this.infosByKey.containsKey(uniqueName)) || (this.infosByKey.size() < 50)) {
            // Both maps change under the recentPageKeys monitor, so their contents stay in step.
            synchronized (this.recentPageKeys) {
                this.infosByKey.put(uniqueName, info);
                this.recentPageKeys.put(uniqueName, this.placeholder);
            }
            logger.info(TEXT[13] + info);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug(TEXT[12]);
            }
            synchronized (this.recentPageKeys) {
                // Example: 50 names cached and 50 in the recency map; adding N evicts the oldest
                // name there, and that name's info is removed before N is put.
                if (this.recentPageKeys.size() >= 50) {
                    try {
                        this.recentPageKeys.setEvictionEnabled(true);
                        this.recentPageKeys.put(uniqueName, this.placeholder);
                        replacedKey = this.recentPageKeys.getLastEvictedKey();
                    } finally {
                        this.recentPageKeys.reset();
                    }
                    if (replacedKey != null) {
                        replacedInfo = (MemorySnapshot) this.infosByKey.remove(replacedKey);

                        this.infosByKey.put(uniqueName, info);
                    }
                } else {
                    this.infosByKey.put(uniqueName, info);
                    this.recentPageKeys.put(uniqueName, this.placeholder);
                }
            }
            if ((logger.isDebugEnabled()) && (null != replacedInfo)) {
                logger.debug(TEXT[14] + replacedKey + TEXT[11]);
            }
            logger.info(TEXT[13] + info);
        }
        return true;
    }

    /**
     * Returns false when the identity map is full or no binding for frameId is a CacheInterceptor.
     * It returns true when the object is already mapped, and otherwise returns the result of
     * addSnapshot for a new MEMORY entry.
     */
    public boolean trackObjectData(Object object, int frameId, ApplicationDiagnosticDataType diagnosticType) {
        int state = AgentFlags.state;
        if (isObjectLimitReached()) {
            return false;
        }
        // Identity lookup: an object already mapped counts as tracked and no snapshot is created.
        if (this.objectKeys.containsKey(object)) {
            if (logger.isTraceEnabled()) {
                logger.trace(TEXT[15] + ReflectionUtil.describe(object.getClass()) + TEXT[16]);
            }
            return true;
        }
        BciEngineConfig config = this.instrumentationSource;

        // The first CacheInterceptor among the frame's bindings decides the key, because the
        // method returns inside this branch.
        for (InterceptorBinding binding : config.getFrameConfig(frameId).getBindings()) {
            BciConfigurable cfgObj = binding.getConfigurable();
            if ((cfgObj instanceof CacheInterceptor)) {
                CacheInterceptor hit = (CacheInterceptor) cfgObj;
                ObjectDataTransformer transformer = hit.getTransformer();
                String objectKey = MethodDataExtractor.transformToString(object, transformer);
                // An empty transformed key falls back to the class name, so all such objects of
                // one class share one name and one capped set.
                if (StringUtils.isEmpty(objectKey)) {
                    logger.info(TEXT[18] + object.getClass() + TEXT[19] + transformer.getTransformerType() + TEXT[20]);

                    objectKey = ClassNameUtil.getName(object.getClass());
                }
                // Capacity 2 with load factor 1.0 holds the two entries without resizing.
                Map<String, String> extraData = new HashMap(2, 1.0F);
                extraData.put(TEXT[17], TEXT[22]);
                extraData.put(TEXT[21], Long.toString(AgentIdentity.currentTime()));
                // The transformed key serves as both name and label; clearEntry later removes the
                // label from entriesByKey.
                return addSnapshot(new MemoryCacheEntry(object, objectKey, objectKey, hit.getCategory(), extraData, hit.getOptions(), ApplicationDiagnosticDataType.MEMORY));
            }
            if (state != 0) {
                break;
            }
        }
        return false;
    }

    /**
     * Every rejection has side effects: it increments rejectedCount and notifies the MemoryLimits
     * singleton, so a caller should check once per attempt.
     */
    public boolean isObjectLimitReached() {
        if (this.objectKeys.size() >= this.objectLimit) {
            if (logger.isDebugEnabled()) {
                logger.debug(TEXT[1] + this.objectKeys.size() + TEXT[0]);
            }
            this.rejectedCount += 1;
            // only every hundredth rejection is logged at info level
            if (this.rejectedCount % 100 == 0) {
                logger.info(TEXT[1] + this.objectKeys.size() + TEXT[0]);

                // After the reset, the next info-level line comes 100 rejections later.
                this.rejectedCount = 0;
            }
            MemoryLimits.getInstance().onLimitReached();
            return true;
        }
        return false;
    }

    /**
     * Uses the same limit gate as trackObjectData, for callers that build the MemoryCacheEntry
     * themselves.
     */
    public boolean registerSnapshot(MemoryCacheEntry snapshot) {
        if (isObjectLimitReached()) {
            return false;
        }
        return addSnapshot(snapshot);
    }

    /**
     * True when the key is still pending in snapshotsByKey or already has an entry in
     * entriesByKey.
     */
    public boolean isKeyTracked(String objKey) {
        return (this.snapshotsByKey.get(objKey) != null) || (this.entriesByKey.get(objKey) != null);
    }

    /**
     * Files a snapshot's object under its name. If the name has no entry yet, the object goes into
     * the pending name-keyed set. If it has one, a MEMORY object joins the id-keyed set, while any
     * other type is logged and refused with false. Both sets stop growing at collectionLimit.
     */
    private boolean addSnapshot(MemoryCacheEntry snapshot) {
        if (snapshot.getObject() == null) {
            return false;
        }
        String snpKey = snapshot.getName();
        ComponentKey entry = this.entriesByKey.get(snpKey);
        if (entry == null) {
            ObjectSet<Object> collection = this.collectionsByKey.get(snpKey);
            // Example: collectionLimit 50 with 50 objects already pending for name K; the 51st is
            // logged and refused.
            if ((null != collection) && (collection.size() >= this.collectionLimit)) {
                logger.info(TEXT[47] + collection.size() + TEXT[44] + snpKey + TEXT[48] + snapshot + TEXT[45]);

                return false;
            }
            // Only the first snapshot for a name is stored and logged. A concurrent caller that
            // loses the putIfAbsent race still fetches the same set below.
            if (this.snapshotsByKey.putIfAbsent(snpKey, snapshot) == null) {
                logger.info(TEXT[46] + snapshot + "");
                this.collectionsByKey.putIfAbsent(snpKey, new ObjectSet());
            }
            ObjectSet<Object> newCollection = this.collectionsByKey.get(snpKey);

            // Returns the result of the set's own add.
            return newCollection.add(snapshot.getObject());
        }
        // The MEMORY path expects collectionsById to hold a set for the entry's id.
        if (snapshot.getDiagnosticType() == ApplicationDiagnosticDataType.MEMORY) {
            ObjectSet<Object> collection = this.collectionsById.get(entry.getId());
            if (collection.size() >= this.collectionLimit) {
                logger.info(TEXT[47] + collection.size() + TEXT[44] + snpKey + TEXT[48] + snapshot + TEXT[45]);

                return false;
            }
            collection.add(snapshot.getObject());
            return true;
        }
        if (snapshot.getDiagnosticType() == ApplicationDiagnosticDataType.COLLECTIONS) {
            logger.info(TEXT[43] + entry + TEXT[50] + snapshot + "");
            if (AgentFlags.state == 0) {
                return false;
            }
        }
        logger.info(TEXT[49] + snapshot);

        return false;
    }

    private DiagnosticMetricsReporter getMetricsService() {
        return TransactionMonitorService4.getInstance().getDiagnosticMetricsReporter();
    }

    /**
     * Precondition: any key held in objectKeys must also have an entriesByKey entry, or the
     * dereference throws NullPointerException; an object that is not mapped gives null.
     */
    public Long getEntryId(Object obj) {
        String key = (String) this.objectKeys.get(obj);
        if (null != key) {
            return ((ComponentKey) this.entriesByKey.get(key)).getId();
        }
        return null;
    }

    /**
     * Same lookup as getInfo.
     */
    public MemorySnapshot getInfoById(long id) {
        return (MemorySnapshot) this.infosById.get(Long.valueOf(id));
    }

    /**
     * Same lookup as getSnapshot.
     */
    public MemoryCacheEntry getSnapshotById(long id) {
        return (MemoryCacheEntry) this.snapshotsById.get(Long.valueOf(id));
    }

    /**
     * Removes every COLLECTIONS entry through clearType.
     */
    public void clearCollections() {
        clearType(ApplicationDiagnosticDataType.COLLECTIONS);
    }

    /**
     * Drops all MemorySnapshot registrations in three steps: first the names and pending infos,
     * then each registered info's name from entriesByKey, then the id-keyed infos. The names are
     * read from infosById, which is why that cache is cleared last.
     */
    public void clearInfos() {
        int state = AgentFlags.state;
        this.entriesByName.clear();
        this.infosByKey.clear();
        for (Long id : (Collection<Long>) (Collection) this.infosById.keys()) {
            MemorySnapshot snapshot = (MemorySnapshot) this.infosById.get(id);
            if (null != snapshot) {
                this.entriesByKey.remove(snapshot.getName());
            }
            if (state != 0) {
                break;
            }
        }
        this.infosById.clear();
    }

    /**
     * Removes every MEMORY entry through clearType.
     */
    public void clearMemory() {
        clearType(ApplicationDiagnosticDataType.MEMORY);
    }

    /**
     * Walks the ids in snapshotsById and lets clearEntry drop those whose type matches; entries of
     * other types stay.
     */
    public void clearType(ApplicationDiagnosticDataType cleanType) {
        int state = AgentFlags.state;
        for (Long id : (Collection<Long>) (Collection) this.snapshotsById.keys()) {
            clearEntry(cleanType, id);
            if (state != 0) {
                break;
            }
        }
    }

    /**
     * For an id whose snapshot has the given type, removes the id from the id-keyed caches and its
     * label from entriesByKey. It then unmaps that id's objects from the identity map, so they
     * stop counting against objectLimit. Precondition: snapshotsById holds the id, otherwise
     * NullPointerException.
     */
    private void clearEntry(ApplicationDiagnosticDataType cleanType, Long id) {
        int state = AgentFlags.state;
        MemoryCacheEntry cacheEntry = (MemoryCacheEntry) this.snapshotsById.get(id);
        if (cacheEntry.getDiagnosticType() == cleanType) {
            this.entriesByKey.remove(cacheEntry.getLabel());
            this.snapshotsById.remove(id);
            this.calculators.remove(id);

            // Only MEMORY clears touch sampleEntries.
            if (cleanType == ApplicationDiagnosticDataType.MEMORY) {
                this.sampleEntries.remove(id);
            }
            this.metricsById.remove(id);
            // The set is taken out of the cache first, then each of its objects is unmapped.
            ObjectSet<Object> objs = (ObjectSet) this.collectionsById.remove(id);
            if ((null != objs) && (objs.size() > 0)) {
                for (Object key : objs.values()) {
                    this.objectKeys.remove(key);
                    if (state != 0) {
                        break;
                    }
                }
            }
        }
    }

    public void untrack(Object obj) {
    }

    public MemoryCacheEntry getSnapshot(long id) {
        return (MemoryCacheEntry) this.snapshotsById.get(Long.valueOf(id));
    }

    /**
     * False when there is no set for the id or the set is empty.
     */
    public boolean hasObjects(long id) {
        return (null != this.collectionsById.get(id)) && (((ObjectSet) this.collectionsById.get(id)).size() > 0);
    }

    public MemorySnapshot getInfo(long id) {
        return (MemorySnapshot) this.infosById.get(Long.valueOf(id));
    }

    /**
     * Null when the name has no entry.
     */
    public Long getIdByName(String key) {
        ComponentKey entryName = this.entriesByName.get(key);
        if (entryName == null) {
            return null;
        }
        return entryName.getId();
    }

    /**
     * Maps an entry id to the id of its sample key; null when none is stored.
     */
    public Long getSampleId(Long entryID) {
        ComponentKey snapshotKey = this.sampleEntries.get(entryID);
        if (snapshotKey == null) {
            return null;
        }
        return snapshotKey.getId();
    }

    public int getLevel() {
        return this.level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * For each id with a growth tracker whose snapshot is MEMORY, reads the deep-size sum from the
     * reporter's aggregator and passes positive sums to recordMemoryMetric. A zero sum adds no
     * sample. Precondition: every id in metricsById has a snapshotsById entry.
     */
    void reportMemoryMetrics() {
        int state = AgentFlags.state;
        for (Long id : (Collection<Long>) (Collection) this.metricsById.keys()) {
            MemoryCacheEntry cacheEntry = (MemoryCacheEntry) this.snapshotsById.get(id);
            if (cacheEntry.getDiagnosticType() == ApplicationDiagnosticDataType.MEMORY) {
                MetricAggregator calculator = getMetricsService().deepSizeCounter(ApplicationDiagnosticDataType.MEMORY, id.longValue());
                if (calculator.getSum() > 0L) {
                    recordMemoryMetric(ApplicationDiagnosticDataType.MEMORY, id.longValue(), calculator.getSum());
                }
            }
            if (state != 0) {
                break;
            }
        }
    }

    /**
     * Adds a timestamped sample to the id's tracker and reads its growth. Growth above zero calls
     * track, anything else calls untrack, and each logs when the call returns true. Example:
     * growth 3 leads to track(id) and recordGrowthFactor with 3; growth 0 leads to untrack(id) and
     * recordGrowthFactor with 0. Ids with no tracker are ignored.
     */
    void recordMemoryMetric(ApplicationDiagnosticDataType diagnosticDataType, long id, long value) {
        ObjectCountTracker metrics = (ObjectCountTracker) this.metricsById.get(id);
        if (null != metrics) {
            metrics.addSample(AgentIdentity.currentTime(), value);
            long eventProduced = metrics.getGrowth();
            if (eventProduced > 0L) {
                if (this.collectionPolicy.track(id)) {
                    logger.info(TEXT[28] + metrics.getLabel() + "" + id + TEXT[24]);

                    if (AgentFlags.state != 0 && this.collectionPolicy.untrack(id)) {
                        logger.info(TEXT[25] + metrics.getLabel() + "" + id + TEXT[23]);
                    }
                }
            } else if (this.collectionPolicy.untrack(id)) {
                logger.info(TEXT[25] + metrics.getLabel() + "" + id + TEXT[23]);
            }
            getMetricsService().recordGrowthFactor(diagnosticDataType, id, eventProduced);
            if (logger.isDebugEnabled()) {
                logger.debug(TEXT[29] + metrics.getLabel() + TEXT[26] + id + TEXT[27] + eventProduced + "");
            }
        }
    }

    /**
     * Forwards amount and count to recordDeepSize; the debug line formats count with
     * StringUtils.format.
     */
    void reportCollectionMetric(ApplicationDiagnosticDataType diagnosticDataType, long amount, long count) {
        if (logger.isDebugEnabled()) {
            logger.debug(TEXT[8] + diagnosticDataType + TEXT[10] + amount + TEXT[9] + StringUtils.format(count) + "");
        }
        getMetricsService().recordDeepSize(diagnosticDataType, amount, count);
    }

    /**
     * Looks up the counter keyed by amount and, if one exists, records its current value as the
     * deep size for that key; otherwise nothing is reported.
     */
    void reportSize(ApplicationDiagnosticDataType diagnosticDataType, long amount) {
        LongCounter calculator = (LongCounter) this.calculators.get(Long.valueOf(amount));
        if (null != calculator) {
            long collSum = calculator.get();
            getMetricsService().recordDeepSize(diagnosticDataType, amount, collSum);
        }
    }

    // first step of the string table decoding: flips a lone character
    private static char[] xorChars(String str) {
        // Strings of any other length pass through unchanged; xorToString then edits the returned
        // array in place.
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] = ((char) (chars[0] ^ 0x53));
        }
        return chars;
    }

    // second step of the string table decoding: repeating five-byte xor key
    private static String xorToString(char[] chars) {
        char[] cArray = chars;
        int nn = chars.length;
        for (int i = 0; nn > i; i++) {
            chars = cArray;
            char cChar = chars[i];
            int nChar;
            switch (i % 5) {
                case 0:
                    nChar = 0x7D;
                    break;
                case 1:
                    nChar = 0x22;
                    break;
                case 2:
                    nChar = 0x76;
                    break;
                case 3:
                    nChar = 0x74;
                    break;
                default:
                    nChar = 0x53;
            }
            chars[i] = ((char) (cChar ^ nChar));
        }
        // Interned, so equal table entries share one String instance.
        return new String(cArray).intern();
    }

    /**
     * The package-level static accessors from here on return an instance's private fields directly
     * to other classes in the package, without checks or copies.
     */
    static Logger getLog() {
        return logger;
    }

    static IConfigurationChannel getConfigurationChannel(MemoryConfigApplier collection) {
        return collection.configurationChannel;
    }

    /**
     * Returns running, which is true after suspend and false after construction or resume.
     */
    static boolean isEnabled(MemoryConfigApplier collection) {
        return collection.running;
    }

    static AtomicCounter getTimeSource(MemoryConfigApplier collection) {
        return collection.timeSource;
    }

    static MemoryCalculatorManager getMemoryCalculator(MemoryConfigApplier collection) {
        return collection.memoryCalculatorHolder;
    }

    static IdentityMap getIdentityMap(MemoryConfigApplier collection) {
        return collection.objectKeys;
    }

    static BoundedCache getEntriesByKeyOf(MemoryConfigApplier collection) {
        return collection.entriesByKey;
    }

    static BoundedCache getSnapshotsByIdOf(MemoryConfigApplier collection) {
        return collection.snapshotsById;
    }

    static ContentSummaryManager getOperationListenerOf(MemoryConfigApplier collection) {
        return collection.operationListener;
    }

    static DiagnosticMetricsReporter getTransactionMetrics(MemoryConfigApplier collection) {
        return collection.getMetricsService();
    }

    static BoundedCache getSampleEntries(MemoryConfigApplier collection) {
        return collection.sampleEntries;
    }

    /**
     * Runs the same per-id removal as clearType, for one id chosen by the caller.
     */
    static void clearEntryOf(MemoryConfigApplier collection, ApplicationDiagnosticDataType cleanType, Long id) {
        collection.clearEntry(cleanType, id);
    }

    static AgentLogger getMemoryLogger() {
        return memoryLogger;
    }

    static BoundedCache getSnapshotsByKey(MemoryConfigApplier collection) {
        return collection.snapshotsByKey;
    }

    static BoundedCache getInfosByKey(MemoryConfigApplier collection) {
        return collection.infosByKey;
    }

    static BoundedCache getCollectionsByKey(MemoryConfigApplier collection) {
        return collection.collectionsByKey;
    }

    /**
     * Inside this class the map is only changed within synchronized on the map itself, so package
     * code should lock it the same way.
     */
    static EvictionTrackingMap getRecentPageKeys(MemoryConfigApplier collection) {
        return collection.recentPageKeys;
    }

    static BoundedCache getEntriesByName(MemoryConfigApplier collection) {
        return collection.entriesByName;
    }

    static ErrorBatchResolver getMetricsChannel(MemoryConfigApplier collection) {
        return collection.metricsChannel;
    }

    /**
     * Same locking rule as getRecentPageKeys: this class changes the map only while holding its
     * monitor.
     */
    static EvictionTrackingMap getRecentObjectKeys(MemoryConfigApplier collection) {
        return collection.recentObjectKeys;
    }

    static Object getPlaceholder(MemoryConfigApplier collection) {
        return collection.placeholder;
    }

    static BoundedCache getInfosById(MemoryConfigApplier collection) {
        return collection.infosById;
    }

    static BoundedCache getMetricsById(MemoryConfigApplier collection) {
        return collection.metricsById;
    }

    static Map getCalculators(MemoryConfigApplier collection) {
        return collection.calculators;
    }

    static MemoryObserver getMemoryLimits(MemoryConfigApplier collection) {
        return collection.memoryLimits;
    }

    /**
     * Returns the live id-keyed object sets, so changes made by callers are seen by addSnapshot
     * and hasObjects.
     */
    static BoundedCache getCollectionsById(MemoryConfigApplier collection) {
        return collection.collectionsById;
    }
}
