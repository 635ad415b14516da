/*
 * Turns agent operations on tracked objects into scheduled work and reports their outcome.
 * processOperations compares each operation name with entries of STRINGS and routes it to a
 * deep-size, content summary, content dump, threshold or accessor-capture handler, batching
 * deep-size and accessor requests so that each batch goes out in one call. Handlers that cannot
 * find the target record FAILED in a concurrent status map, which getOperationStatuses merges with
 * the statuses of four helper components and then empties. A volatile stopped flag, set by stop
 * and cleared by start, makes most entry points return early.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectTracker;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigurationInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectConfigRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.CacheHookManager;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryCacheEntry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryConfigApplier;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemorySnapshot;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.MemoryLimits;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceCountManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MemoryOperationScheduler;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ActivityTraceTarget;
import com.fenvetra.ee.controller.api.dto.ActivityTraceTargetType;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance of each helper is built in the constructor and kept for the object's life, so
 * start, stop and status collection always reach the same helpers.
 */
public class ObjectMonitorOperations implements OperationHandler {
    private final Logger logger;
    private MemoryOperationScheduler transactionScheduler;
    private ObjectTracker objectTracker;
    private TrackedObjectManager trackedObjectManager;
    private ContentSummaryManager contentSummaryManager;
    private MemoryLimits operationStatusManager;
    /**
     * Used by computeDuration when an operation carries no usable duration property; 10 minutes
     * becomes 600000 ms.
     */
    private static final int DEFAULT_DURATION_MINUTES = 10;
    /**
     * Filled only with FAILED entries by the handlers, drained by getOperationStatuses and cleared
     * by stop; concurrent because callers may reach these methods from different threads.
     */
    private Map<Long, AppAgentOperationStatus> operationStatuses;

    private CacheHookManager memoryTracker;

    /**
     * Volatile so that a stop on one thread is seen by callbacks and processOperations running on
     * others.
     */
    private volatile boolean stopped;

    // strings are stored XOR-masked and decoded once when the class loads
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /**
     * XORs each character with a mask picked by its index modulo 5, cycling 49, 83, 77, 90, 62, so
     * index 5 reuses 49; because XOR undoes itself, applying it twice returns the input.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 49;
                    break;
                case 1:
                    mask = 83;
                    break;
                case 2:
                    mask = 77;
                    break;
                case 3:
                    mask = 90;
                    break;
                default:
                    mask = 62;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    public ObjectMonitorOperations(MemoryConfigApplier appAgent, Scheduler scheduler, CommonServices commonServices, InstrumentationContext context) {
        // STRINGS is a static field, so it is filled before any constructor runs and this lookup
        // can rely on it.
        logger = Logger.getLogger(STRINGS[11]);
        operationStatuses = new ConcurrentHashMap<Long, AppAgentOperationStatus>();
        stopped = false;
        objectTracker = appAgent;
        memoryTracker = new CacheHookManager(context);
        // The scheduler gets the same appAgent and cache hook manager held here, so capture work
        // and getMemoryTracker share one tracker.
        transactionScheduler = new MemoryOperationScheduler(scheduler, commonServices, new InstanceCountManager(context), appAgent, memoryTracker, context);
        trackedObjectManager = new TrackedObjectManager(appAgent, context, scheduler);
        contentSummaryManager = new ContentSummaryManager(appAgent, scheduler, commonServices);
        operationStatusManager = MemoryLimits.getInstance();
        // Registers the content summary manager as appAgent's operation listener; it must exist
        // first, which is why it is built above.
        appAgent.setOperationListener(contentSummaryManager);
    }

    public CacheHookManager getMemoryTracker() {
        return memoryTracker;
    }

    /**
     * Accepts every operation unchanged.
     */
    public Collection<AppAgentOperation> filterOperations(Collection<AppAgentOperation> operations) {
        return operations;
    }

    /**
     * Clears stopped before starting the helpers, so calls arriving during startup are no longer
     * turned away.
     */
    public void start() {
        stopped = false;
        transactionScheduler.start();
        trackedObjectManager.start();
        contentSummaryManager.start();
    }

    public void stop() {
        stopped = true;
        // Dropping pending statuses here keeps FAILED entries from before the stop from being
        // reported after a restart.
        operationStatuses.clear();
        transactionScheduler.stop();
        trackedObjectManager.stop();
        contentSummaryManager.stop();
    }

    /**
     * Returns the operations whose handler reported true; while stopped, every operation is
     * returned untouched, and operations whose name matches no entry are left out.
     */
    public Collection<AppAgentOperation> processOperations(Collection<AppAgentOperation> operations) {

        Collection<AppAgentOperation> remaining = new ArrayList<AppAgentOperation>();
        if (stopped) {
            remaining.addAll(operations);
            return remaining;
        }
        // Collected across the whole loop so all accessor targets reach the scheduler in a single
        // scheduleCaptures call.
        Map<ActivityTraceTarget, Integer> accessorsToCapture =
                new HashMap<ActivityTraceTarget, Integer>();
        Collection<OperationRequest> deepSizeOperations = new ArrayList<OperationRequest>();
        for (AppAgentOperation op : operations) {
            boolean remove = false;
            long objectId = op.getAffectedEntity().getEntityId();
            // Computed for every operation, though the threshold branch ignores it.
            long duration = computeDuration(op);
            if (STRINGS[5].equals(op.getOperationName())) {
                remove = queueDeepSizeOperation(objectId, deepSizeOperations, duration, op.getId());
            } else if (STRINGS[8].equals(op.getOperationName())) {
                remove = scheduleContentSummary(objectId, op.getOperationName(), duration, op.getId());
            } else if (STRINGS[9].equals(op.getOperationName())) {
                remove = scheduleContentDump(objectId, op.getOperationName(), duration, op.getId());
            } else if (STRINGS[6].equals(op.getOperationName())) {
                remove = applyOperationProperties(op);
            } else if (STRINGS[7].equals(op.getOperationName())) {
                // collectAccessorsInto declares ClassNotFoundException; any exception is logged
                // and the operation is still counted as handled.
                try {
                    remove = collectAccessorsInto(objectId, op.getOperationName(), accessorsToCapture, duration, op.getId());
                } catch (Exception e) {
                    logger.warn(STRINGS[4], e);
                    remove = true;
                }
            }

            if (remove) {
                remaining.add(op);
            }
        }
        // Batches are handed off only after the loop, and only when non-empty.
        if (!accessorsToCapture.isEmpty()) {
            transactionScheduler.scheduleCaptures(accessorsToCapture);
        }
        if (!deepSizeOperations.isEmpty()) {
            trackedObjectManager.scheduleOperations(deepSizeOperations);
        }
        return remaining;
    }

    /**
     * Applies thresholds with a null operation id, so the call is tied to no operation; it always
     * reports true.
     */
    public boolean recordSizeRange(int size, int numTimesPerHour) {
        operationStatusManager.applyThresholds(null, size, numTimesPerHour, true);
        return true;
    }

    private boolean applyOperationProperties(AppAgentOperation op) {
        boolean performed;
        performed = false;
        NameValuePair[] props = op.getProperties();
        // An operation with no properties counts as handled without changing any threshold.
        if (null == props || props.length <= 0) {
            performed = true;
        }
        if (performed) return performed;
        Map<String, String> propMap = NameValuePair.convertNameValuePairsToMap(props);
        // Reads the same property key that computeDuration treats as minutes; missing or
        // unparsable values fall back to the MemoryLimits defaults.
        Integer numInstances = StringUtils.parseInt(propMap.get(STRINGS[0]), MemoryLimits.DEFAULT_SIZE);
        int minTime = MemoryLimits.DEFAULT_TIMES_PER_HOUR;
        Integer numTimesPerHour = StringUtils.parseInt(propMap.get(STRINGS[2]), minTime);
        operationStatusManager.applyThresholds(op.getId() ,numInstances, numTimesPerHour, true);
        performed = true;
        return performed;
    }

    private boolean queueDeepSizeOperation(long objectId, Collection<OperationRequest> deepSizeOperations, long duration, long opId) {
        // A request is queued only when the tracker knows the id, yet true is returned either way,
        // so unknown ids vanish without a FAILED status.
        if (null != objectTracker.getInfoById(objectId)) {
            deepSizeOperations.add(new OperationRequest(objectId, System.currentTimeMillis(), duration, OperationInfo.OperationType.DEEP_SIZE, opId));
        }
        return true;
    }

    /**
     * Wraps queueContentSummary so that any Throwable is logged and the operation still counts as
     * handled.
     */
    public boolean scheduleContentSummary(long objectId, String operationName, long duration, long opId) {
        boolean remove;
        try {
            remove = queueContentSummary(objectId, operationName, duration, opId);
        } catch (Throwable t) {
            logger.error(STRINGS[3], t);
            remove = true;
        }
        return remove;
    }

    private boolean queueContentSummary(long objectId, String operationName, long duration, long opId) {
        boolean performed;
        performed = false;
        // An id with no tracked objects gets FAILED and is not scheduled; the request otherwise
        // carries the current time as its start.
        if (!objectTracker.hasObjects(objectId)) {
            logger.info(operationName + STRINGS[1] + objectId);
            operationStatuses.put(opId, AppAgentOperationStatus.FAILED);
            performed = true;
        }
        if (performed) return performed;
        contentSummaryManager.schedule(new OperationRequest(objectId, System.currentTimeMillis(), duration, OperationInfo.OperationType.OBJECT_CONTENT_SUMMARY, opId));
        performed = true;
        return performed;
    }

    /**
     * Makes the same existence check as queueContentSummary but has no Throwable guard and queues
     * a content dump request instead.
     */
    public boolean scheduleContentDump(long objectId, String operationName, long duration, long opId) {
        boolean performed;
        performed = false;
        if (!objectTracker.hasObjects(objectId)) {
            logger.info(operationName + STRINGS[1] + objectId);
            operationStatuses.put(opId, AppAgentOperationStatus.FAILED);
            performed = true;
        }
        if (performed) return performed;
        contentSummaryManager.schedule(new OperationRequest(objectId, System.currentTimeMillis(), duration, OperationInfo.OperationType.OBJECT_CONTENT_DUMP, opId));
        performed = true;
        return performed;
    }

    /**
     * Wraps collectAccessors so any Throwable, including ClassNotFoundException, is logged and
     * reported as handled.
     */
    public boolean scheduleAccessors(long objectId, String operationName, long duration, long opId) {
        boolean remove;
        try {
            remove = collectAccessors(objectId, operationName, duration, opId);
        } catch (Throwable t) {
            logger.warn(STRINGS[10], t);
            remove = true;
        }
        return remove;
    }

    /**
     * Like collectAccessorsInto, but builds its own map and schedules it at once instead of adding
     * to a caller's batch.
     */
    private boolean collectAccessors(long objectId, String operationName, long duration, long opId) throws ClassNotFoundException {
        Map<ActivityTraceTarget, Integer> accessorsToCapture = new HashMap<ActivityTraceTarget, Integer>();
        MemorySnapshot objectInfo = objectTracker.getInfoById(objectId);
        if (null != objectInfo) {
            accessorsToCapture.put(new ActivityTraceTarget(ActivityTraceTargetType.CONSTRUCTOR_ACCESSOR,
                    objectId, objectInfo.getName(), opId), (int) duration);
        } else if (!objectTracker.hasObjects(objectId)) {
            logger.info(operationName + STRINGS[1] + objectId);
            operationStatuses.put(opId, AppAgentOperationStatus.FAILED);
        } else {
            MemoryCacheEntry snapshot = objectTracker.getSnapshotById(objectId);
            String className = snapshot.getClassName();
            if (snapshot.isMap()) {
                accessorsToCapture.put(new ActivityTraceTarget(ActivityTraceTargetType.MAP_PUT_ACCESSOR,
                        objectId, className, opId), (int) duration);
            } else if (snapshot.isCollection()) {
                accessorsToCapture.put(new ActivityTraceTarget(ActivityTraceTargetType.COLLECTION_ADD_ACCESSOR,
                        objectId, className, opId), (int) duration);
            } else {
                // The cast holds because the constructor stores a MemoryConfigApplier in
                // objectTracker.
                Long cacheHookObjectId = ((MemoryConfigApplier) objectTracker).getSampleId(Long.valueOf(objectId));
                if (null != cacheHookObjectId && ObjectConfigRegistry.getObject(cacheHookObjectId.longValue()).getType()
                        == ConfigurationInfo.Type.MEMORY_STRUCTURE) {
                    accessorsToCapture.put(new ActivityTraceTarget(ActivityTraceTargetType.CACHE_ACCESSOR,
                            objectId, className, opId), (int) duration);
                }
            }
        }
        // Nothing is scheduled when no branch added a target, as for an unknown id or a plain
        // object without a MEMORY_STRUCTURE configuration.
        if (!accessorsToCapture.isEmpty()) {
            transactionScheduler.scheduleCaptures(accessorsToCapture);
        }
        return true;
    }

    /**
     * Converts minutes to milliseconds before scheduling; 5 minutes gives 300000.
     */
    public void startTimedCapture(String metricName, String metricType, int numMinutes) {
        Map<ActivityTraceTarget, Integer> captureTargets =
                new HashMap<ActivityTraceTarget, Integer>(1);
        captureTargets.put(new ActivityTraceTarget(metricName, metricType), numMinutes * 60 * 1000);
        transactionScheduler.scheduleCaptures(captureTargets);
    }

    /**
     * These three cache calls forward to the transaction scheduler and do not check stopped.
     */
    public void flushCache() {
        transactionScheduler.flushCache();
    }

    public void evictExpired() {
        transactionScheduler.evictExpired();
    }

    public void clearCache() {
        transactionScheduler.clearCache();
    }

    /**
     * Picks one capture target by priority: a constructor accessor when the tracker has info for
     * the id; FAILED when it has no objects; then a map put, collection add or cache accessor from
     * the snapshot type. The duration in ms is cast to int. It returns true in every case,
     * including when no target is added.
     */
    public boolean collectAccessorsInto(long objectId, String operationName, Map<ActivityTraceTarget, Integer> accessorsToCapture, long duration, long opId) throws ClassNotFoundException {
        boolean performed;
        performed = false;
        MemorySnapshot objectInfo = objectTracker.getInfoById(objectId);
        if (null != objectInfo) {
            accessorsToCapture.put(new ActivityTraceTarget(ActivityTraceTargetType.CONSTRUCTOR_ACCESSOR,
                    objectId, objectInfo.getName(), opId), (int) duration);
            performed = true;
        }
        if (performed) return performed;
        if (!objectTracker.hasObjects(objectId)) {
            logger.info(operationName + STRINGS[1] + objectId);
            operationStatuses.put(opId, AppAgentOperationStatus.FAILED);
            performed = true;
        }
        if (performed) return performed;
        MemoryCacheEntry snapshot = objectTracker.getSnapshotById(objectId);
        String className = snapshot.getClassName();
        if (snapshot.isMap()) {
            accessorsToCapture.put(new ActivityTraceTarget(ActivityTraceTargetType.MAP_PUT_ACCESSOR,
                    objectId, className, opId), (int) duration);
            performed = true;
        }
        if (performed) return performed;
        if (snapshot.isCollection()) {
            accessorsToCapture.put(new ActivityTraceTarget(ActivityTraceTargetType.COLLECTION_ADD_ACCESSOR,
                    objectId, className, opId), (int) duration);
            performed = true;
        }
        if (performed) return performed;

        // A cache accessor is chosen only when the sample id maps to a configuration of type
        // MEMORY_STRUCTURE; otherwise nothing is added.
        Long cacheHookObjectId = ((MemoryConfigApplier) objectTracker).getSampleId(Long.valueOf(objectId));
        if (null != cacheHookObjectId && ObjectConfigRegistry.getObject(cacheHookObjectId.longValue()).getType()
                == ConfigurationInfo.Type.MEMORY_STRUCTURE) {
            accessorsToCapture.put(new ActivityTraceTarget(ActivityTraceTargetType.CACHE_ACCESSOR,
                    objectId, className, opId), (int) duration);
        }
        return true;
    }

    public void onGcNotification(Object notification) {
        if (stopped) return;
        // Passes -1L instead of a real object id, since a GC event concerns no single tracked
        // object.
        transactionScheduler.onObjectEvent(-1L);
    }

    /**
     * Reads minutes from the STRINGS[0] property and returns milliseconds; a value of 3 gives
     * 180000, and no value gives 600000.
     */
    private long computeDuration(AppAgentOperation op) {
        int duration = DEFAULT_DURATION_MINUTES;
        NameValuePair[] props = op.getProperties();
        if (null != props && props.length > 0) {
            Map<String, String> propMap = NameValuePair.convertNameValuePairsToMap(props);
            duration = StringUtils.parseInt(propMap.get(STRINGS[0]), DEFAULT_DURATION_MINUTES);
        }
        // Multiplied as int and widened to long only on return.
        return duration * 60 * 1000;
    }

    public void onObjectTracked(Object notification, int methodId) {
        if (stopped) return;
        Object obj = notification;
        // Looks up the object's own entry first, then falls back to the id registered for its
        // class name; with neither, no event is sent.
        Long id = objectTracker.getEntryId(obj);
        if (null == id) {
            id = objectTracker.getIdByName(obj.getClass().getName());
            if (null == id) return;
        }
        transactionScheduler.onObjectEvent(id.longValue());
    }

    public void recordTrackedObject(Object notification, int methodId) {
        // Records data only when monitoring is enabled and the object's class has a configuration
        // that the tracked-object manager currently tracks.
        if (stopped || !MonitorConfigUtil.isEnabled()) return;
        Long configurationId = objectTracker.getIdByName(notification.getClass().getName());
        if (null != configurationId && trackedObjectManager.isTracked(configurationId)) {
            objectTracker.trackObjectData(notification, methodId, ApplicationDiagnosticDataType.TRACKED_OBJECT);
        }
    }

    /**
     * Only the content summary and tracked-object managers are told; the transaction scheduler is
     * not.
     */
    public void removeObjects(Collection<Long> objectIds) {
        if (stopped) return;
        contentSummaryManager.removeObjects(objectIds);
        trackedObjectManager.removeObjects(objectIds);
    }

    /**
     * While stopped this returns an empty map and leaves pending statuses in place.
     */
    public Map<Long, AppAgentOperationStatus> getOperationStatuses() {
        if (stopped) return Collections.emptyMap();

        Map<Long, AppAgentOperationStatus> statuses = new HashMap<Long, AppAgentOperationStatus>();
        statuses.putAll(operationStatuses);
        // Sources are merged in a fixed order, so for a duplicate id the later source's status
        // wins over the local FAILED entry.
        statuses.putAll(transactionScheduler.getOperationStatuses());
        statuses.putAll(contentSummaryManager.getOperationStatuses());
        statuses.putAll(trackedObjectManager.getOperationStatuses());
        statuses.putAll(operationStatusManager.getOperationStatuses());

        // Only the local map is cleared here; whether the helpers' own statuses are reset depends
        // on their getOperationStatuses.
        operationStatuses.clear();
        return statuses;
    }
}
