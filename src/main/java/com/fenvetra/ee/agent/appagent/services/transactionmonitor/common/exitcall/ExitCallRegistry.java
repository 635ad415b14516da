/*
 * Keeps exit calls that have no backend yet in a bounded cache and collects metric requests for
 * them, grouped by business transaction, while they wait. When resolutions arrive through
 * addResolutions, addUnresolvedCalls or addResolution, the waiting metrics are reported and the
 * call is moved into one of two resolved maps, depending on whether a positive parent application
 * id came with it. The registry also tracks pending and ignored ids, per-backend state with
 * last-touched times for the staleness check, and two name caches used by resolveBackendName.
 * restoreState swaps in saved resolved backends and states, then drops entries for removed backend
 * ids.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BackendReference;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitPointDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.util.ComponentKey;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.javaspecific.ConcurrentList;
import com.fenvetra.ee.util.javaspecific.SimpleIterator;
import com.fenvetra.ee.util.javaspecific.ClockImpl;
import com.fenvetra.ee.util.spi.Clock;
import com.fenvetra.ee.util.collections.CollectionFormatter;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.collections.MapWrapper;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * A registry of exit calls that are waiting for a backend resolution, and of the backends they have been resolved to.
 */
public class ExitCallRegistry {
    /**
     * Assigned at the very end of the static initializer, after the string table has been filled.
     */
    public final static Logger logger;

    /**
     * Used as the dummy value in the caches that only serve as key sets (unresolvedCalls,
     * pendingIds, ignoredIds) and as a prefix in string concatenation.
     */
    public static final String emptyString = "";
    /**
     * Returned by resolveBackendName when backend naming is disabled or no backend name is known;
     * assigned in the static initializer.
     */
    public static final String fallbackValue;
    /**
     * Only the keys matter here; values are always emptyString. Capacity 500, and the same
     * instance is handed to the listener in registerListener.
     */
    private final ConcurrentKeyedMap<ExitCallInfo, String> unresolvedCalls;
    /**
     * Filled by markResolved, which is used when no positive parent id is given; read by
     * findResolvedBackend and emptied by reset.
     */
    private final ConcurrentKeyedMap<ExitCallInfo, ExitPointDescriptor> resolvedCalls = new ConcurrentKeyedMap<ExitCallInfo, ExitPointDescriptor>();
    /**
     * Filled by markResolvedWithParent and replaced as a whole reference in restoreState, so
     * readers see either the old map or the new one.
     */
    private volatile MapWrapper<ExitCallInfo, ExitPointDescriptor> resolvedBackends = new MapWrapper<ExitCallInfo, ExitPointDescriptor>();
    /**
     * Keyed by the call id, not by the exit call; read by getBackendName, isStale and
     * touchBackend, and replaced in restoreState.
     */
    private volatile MapWrapper<ComponentKey, BackendState> backendStates = new MapWrapper<ComponentKey, BackendState>();
    /**
     * Exit call to business transaction to metric requests; addMetric builds the nested levels
     * lazily, and reportMetrics reads them without removing anything.
     */
    private final ConcurrentKeyedMap<ExitCallInfo, ConcurrentKeyedMap<BusinessTransaction2, ConcurrentList<MetricRequest>>> metricsByInfo;
    /**
     * Name cache with a plain put and get; cleared by reset, restoreState and removeBackendsFor.
     */
    private final ConcurrentKeyedMap<String, ExitPointDescriptor> backendsByName = new ConcurrentKeyedMap<String, ExitPointDescriptor>();
    /**
     * Holds the results of resolveBackendName, keyed by the prefixed exit name, so that later
     * lookups skip exitPointStore and resolvedCalls.
     */
    private final ConcurrentKeyedMap<String, ExitPointDescriptor> secondaryBackendsByName = new ConcurrentKeyedMap<String, ExitPointDescriptor>();

    // ids still waiting for a resolution
    private final ConcurrentKeyedMap<Long, String> pendingIds;

    // ids that are ignored
    private final ConcurrentKeyedMap<Long, String> ignoredIds;
    /**
     * Supplies the unresolved-call limit, the overflow backend provider, the event service and the
     * naming switch; may be null only as far as registerListener is concerned.
     */
    private final AgentContext agentConfig;
    /**
     * Turns an exit point type and subtype into the name that resolveBackendName uses to build its
     * cache key.
     */
    private final ExitPointMatcher nameResolver;
    /**
     * Holds one ExitCallInfo per exit point type and subtype, so that resolveBackendName reuses
     * the same instance across calls.
     */
    private final MBeanManager exitPointStore;

    /**
     * Both the initial counter value and the value reset puts back.
     */
    public static final int NO_VALUE = -1;

    /**
     * The counter exposed through getCounter and setCounter.
     */
    private Clock idGenerator = new ClockImpl(NO_VALUE);

    // time after which a backend that was not touched is considered stale
    private static final long DEFAULT_STALE_MILLIS = 5 * 60 * 1000l;
    /**
     * Compared against the time since a backend was last touched in isStale.
     */
    private long staleThreshold = DEFAULT_STALE_MILLIS;

    /**
     * The caches are bounded: 500 for unresolved calls and metrics, 100 each for pending and
     * ignored ids.
     */
    public ExitCallRegistry(AgentContext agentConfig, ExitPointMatcher matcher) {
        this.agentConfig = agentConfig;
        unresolvedCalls = new BoundedCache<ExitCallInfo, String>(500, strings[16], strings[14],
                agentConfig);
        // Must run after unresolvedCalls is assigned, because the listener is built around that
        // map; called any earlier, it would receive null.
        registerListener();
        metricsByInfo = new BoundedCache<ExitCallInfo, ConcurrentKeyedMap<BusinessTransaction2, ConcurrentList<MetricRequest>>>(
                500, strings[16],
                strings[15], agentConfig);
        pendingIds = new BoundedCache<Long, String>(100, strings[16], strings[17], agentConfig);
        ignoredIds = new BoundedCache<Long, String>(100, strings[16], strings[13], agentConfig);
        exitPointStore = new MBeanManager(matcher);
        nameResolver = matcher;
    }

    /**
     * Converts each unresolved ExitCallInfo into a DTO carrying its type, subtype, identifying
     * properties, display name and optional properties. With removeReturned set, the cache is
     * emptied through the iterator, so a second call returns only calls registered in between.
     */
    public List<UnresolvedBackendCallInfo> buildUnresolvedCalls(boolean removeReturned) {
        List<UnresolvedBackendCallInfo> list = new ArrayList<UnresolvedBackendCallInfo>();
        SimpleIterator<ExitCallInfo> iter = unresolvedCalls.keyIterator();
        while (iter.hasNext()) {
            ExitCallInfo info = iter.next();
            UnresolvedBackendCallInfo unresolved = new UnresolvedBackendCallInfo();
            unresolved.setResolutionInfo(new NodeResolutionInfo(info.getExitPointType(),
                    info.getExitPointSubtype(), NameValuePair.convertMap(info.getIdentifyingProperties())));
            unresolved.setDisplayName(info.getDisplayName());
            unresolved.setMetaInfo(NameValuePair.convertMap(info.getOptionalProperties()));
            if (logger.isDebugEnabled()) {
                logger.debug(strings[30] + unresolved.getDisplayName() + strings[29]
                        + unresolved.toString());
            }
            // The DTO is added before the optional removal, so a removed call is still part of the
            // returned list.
            list.add(unresolved);

            if (removeReturned) {
                iter.remove();
            }
        }
        return list;
    }

    /**
     * Marks the call resolved.  This will also report the metrics against the callId, and remove the exit point from the
     * unresolved set.  If there are no metrics awaiting resolution, or no unresolved entries this call is failsafe and
     * is a no-op.
     *
     * @param callId   the callId
     * @param exitCall the ExitCallInfo.
     */
    private void markResolved(ComponentKey callId, ExitCallInfo exitCall) {
        // Metrics are reported before the call is recorded as resolved and dropped from the
        // unresolved cache; on an unknown call, each step simply finds nothing.
        reportMetrics(callId, exitCall);
        resolvedCalls.put(exitCall, new BackendReference(callId));
        unresolvedCalls.remove(exitCall);
    }

    /**
     * Marks the call resolved.  This will also report the metrics against the callId, and remove the exit point from the
     * unresolved set.  If there are no metrics awaiting resolution, or no unresolved entries this call is failsafe and
     * is a no-op.
     *
     * @param callId   the callId
     * @param parentId the parent component of the call
     * @param exitCall the ExitCallInfo.
     * @param reuse    stored with the backend state
     */
    private void markResolvedWithParent(ComponentKey callId, ComponentKey parentId, ExitCallInfo exitCall,
                                        boolean reuse) {
        reportMetrics(callId, exitCall);
        // The reference carries both the parent id and the call id, whereas markResolved stores
        // only the call id.
        resolvedBackends.put(exitCall, new BackendReference(parentId, callId));
        // Any earlier state for the same call id is replaced by a new state object.
        backendStates.put(callId, new BackendState(parentId, reuse));
        unresolvedCalls.remove(exitCall);
    }


    /**
     * Reports the metrics collected for the given exit call.  Metrics are kept by business transaction and exit
     * call.
     *
     * @param callId      the callId to report against.
     * @param backendCall the exit call we are resolving to
     */
    private void reportMetrics(ComponentKey callId, ExitCallInfo backendCall) {
        // Finds metrics only if the ExitCallInfo rebuilt in addResolution is equal, as a map key,
        // to the one passed to addMetric.
        ConcurrentKeyedMap<BusinessTransaction2, ConcurrentList<MetricRequest>> txMap =
                metricsByInfo.get(backendCall);
        if (txMap != null) {
            SimpleIterator<BusinessTransaction2> iter = txMap.keyIterator();
            while (iter.hasNext()) {
                BusinessTransaction2 tx = iter.next();
                ConcurrentList<MetricRequest> metricList = txMap.get(tx);
                SimpleIterator<MetricRequest> metricIterator = metricList.elementIterator();
                while (metricIterator.hasNext()) {
                    MetricRequest request = metricIterator.next();
                    // Each stored request is reported through its own transaction's metric
                    // reporter, with the call id as text and the request's own metric value.
                    tx.getMetricReporter().reportBackendMetric(request, backendCall, String.valueOf(callId), null,
                            request.getMetricValue());
                }
            }
        }
    }

    public void addResolutions(Map<Long, NodeResolutionInfo> idToNodeResolutions) {
        // A null map is ignored, so the caller may pass the absent result of a lookup.
        if (idToNodeResolutions == null) {
            return;
        }
        for (long callId : idToNodeResolutions.keySet()) {
            // The fixed appId of 0 sends every entry down the markResolved path into
            // resolvedCalls, with reuse false.
            addResolution(callId, 0L, idToNodeResolutions.get(callId), false);
        }
    }

    public void addUnresolvedCalls(Collection<UnresolvedBackendCallInfo> unresolvedList) {
        for (UnresolvedBackendCallInfo info : unresolvedList) {
            long callId = info.getId();
            long appId = info.getApplicationComponentId();
            long destAppId = info.getDestinationApplicationId();
            NodeResolutionInfo resolutionInfo = info.getResolutionInfo();
            // Example: destAppId 42 and appId 7 give addResolution(id, 42, ..., true); destAppId 0
            // and appId 7 give (id, 7, ..., false); with both 0, markResolved is used.
            boolean hasDestination = destAppId > 0;
            addResolution(callId, hasDestination ? destAppId : appId, resolutionInfo, hasDestination);
        }
    }

    /**
     * Rebuilds the exit call from the resolution so it can be matched against the registered
     * calls, then picks the resolved map: a positive appId goes to resolvedBackends with a backend
     * state, anything else goes to resolvedCalls.
     */
    public void addResolution(long callId, long appId, NodeResolutionInfo resolution, boolean reuse) {
        if (resolution == null) {
            // A missing resolution is only logged and nothing is marked.
            logger.warn(strings[1] + callId + emptyString + resolution + strings[2]);
            return;
        }
        TransactionExitPointType exitPointType = resolution.getExitPointType();
        String exitPointSubtype = resolution.getExitPointSubtype();
        Map<String, String> props = NameValuePair.convertNameValuePairsToMap(resolution.getProperties());
        ComponentKey callIdKey = new ComponentKey(callId);
        // Only type, identifying properties and subtype are set here; display name and optional
        // properties are left as the ExitCallInfo constructor sets them.
        ExitCallInfo exitCallInfo = new ExitCallInfo(exitPointType, props);
        exitCallInfo.setExitPointSubtype(exitPointSubtype);
        if (appId > 0) {
            markResolvedWithParent(callIdKey, new ComponentKey(Long.valueOf(appId)), exitCallInfo, reuse);
            return;
        }
        markResolved(callIdKey, exitCallInfo);
    }

    /**
     * Collects a metric for a call that is still waiting, grouped by transaction, so that
     * reportMetrics can report it once the call is resolved.
     */
    public void addMetric(ExitCallInfo info, BusinessTransaction2 tx, MetricRequest metric) {
        ConcurrentKeyedMap<BusinessTransaction2, ConcurrentList<MetricRequest>> txMap =
                metricsByInfo.get(info);
        if (txMap == null) {
            txMap = new ConcurrentKeyedMap<BusinessTransaction2, ConcurrentList<MetricRequest>>();
            metricsByInfo.put(info, txMap);
        }
        ConcurrentList<MetricRequest> metricList = txMap.get(tx);
        if (metricList == null) {
            metricList = new ConcurrentList<MetricRequest>();
            txMap.put(tx, metricList);
        }
        // do not add the same metric twice
        if (!metricList.containsElement(metric)) {
            metricList.addElement(metric);
        }
    }

    /**
     * Looks only in resolvedCalls, not in resolvedBackends, and returns null when the call is
     * absent.
     */
    public ExitPointDescriptor findResolvedBackend(ExitCallInfo info) {
        ExitPointDescriptor returnPD = resolvedCalls.get(info);
        if (returnPD != null) {
            return returnPD;
        }
        return null;
    }

    // Returns the current counter
    public long getCounter() {
        return idGenerator.getValue();
    }

    // Sets the current counter
    public void setCounter(long offsetValue) {
        idGenerator.setValue(offsetValue);
    }

    // Returns the resolved backend for the call, if it has a non-empty identifier
    public ExitPointDescriptor getBackend(ExitCallInfo info) {
        if (logger.isTraceEnabled()) {
            logger.trace(strings[12] + info);
        }
        ExitPointDescriptor descriptor = resolvedBackends.get(info);
        if (logger.isTraceEnabled()) {
            logger.trace(strings[10] + descriptor + strings[11] + resolvedBackends);
        }
        // A descriptor whose key string is null or empty is treated as not resolved.
        if (descriptor != null && StringUtils.isNotEmpty(descriptor.getKeyString())) {
            return descriptor;
        }
        return null;
    }

    // Collects all backend ids known to this registry
    public long[] getAllBackendIds() {
        // A set removes duplicates: an id that is both resolved and pending appears once in the
        // result.
        Set<Long> allIds = new HashSet<Long>();
        for (final ExitPointDescriptor pd : resolvedBackends.values()) {
            allIds.add(pd.getKey().getId());
        }
        for (final ExitPointDescriptor pd : resolvedCalls.valueCollection()) {
            allIds.add(pd.getKey().getId());
        }
        allIds.addAll(pendingIds.keyCollection());
        allIds.addAll(ignoredIds.keyCollection());

        return CollectionFormatter.toLongArray(allIds);
    }

    // Returns the number of resolved calls plus the number of unresolved calls
    public int getPendingCount() {
        // Compared against the agent's max unresolved calls in assignOverflowBackend.
        return resolvedCalls.getSize() + unresolvedCalls.getSize();
    }

    // max total characters of the identifying properties, two extra per property
    private static final int MAX_USER_DATA_BYTES = 760;

    /**
     * Example: {"host":"db1"} gives 4 + 3 + 2 = 9 chars; the check fails only above 760, and null
     * or empty properties give 0.
     */
    public boolean exceedsSizeLimit(ExitCallInfo exitCall) {
        int totalChars = 0;
        Map<String, String> kvpMap =
                exitCall.getIdentifyingProperties();
        if (kvpMap != null && kvpMap.size() > 0) {
            for (String key : kvpMap.keySet()) {
                String value = kvpMap.get(key);
                totalChars += key.length() + value.length() + 2;
            }
        }
        if (totalChars > MAX_USER_DATA_BYTES) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[4] + totalChars);
            }
            return true;
        }
        return false;
    }

    /**
     * The size check runs only when the count limit has not been hit. Example: with a limit of 100
     * and 100 pending calls, the overflow backend is assigned without measuring properties.
     * Otherwise, a call within both limits is registered as unresolved.
     */
    public final void assignOverflowBackend(ExitCallInfo pendingCall, String overflowBackendName) {
        boolean needsPrimaryOverflow = getPendingCount() >= agentConfig.getMaxUnresolvedCalls();
        boolean needsSecondaryOverflow = needsPrimaryOverflow ? false : exceedsSizeLimit(pendingCall);
        if (!(needsPrimaryOverflow || needsSecondaryOverflow)) {
            registerUnresolved(pendingCall);
        } else {
            if (logger.isDebugEnabled()) {
                if (needsPrimaryOverflow) {
                    logger.debug(strings[20] + pendingCall
                            + strings[21] + agentConfig.getMaxUnresolvedCalls() + strings[22]
                    );
                    // With debug on, the count-overflow branch sets the backend and returns here,
                    // so the shared assignment below runs only once on each path.
                    pendingCall.setOverflowBackend(agentConfig.getOverflowBackendProvider().getOverflowBackend(
                            overflowBackendName, pendingCall));
                    return;
                }
                logger.debug(strings[20] + pendingCall
                        + strings[23]
                );
            }
            pendingCall.setOverflowBackend(agentConfig.getOverflowBackendProvider().getOverflowBackend(
                    overflowBackendName, pendingCall));
        }
    }

    // Register the ExitCallInfo that was not found during the resolutions, so we can ask for resolutions on these
    // ExitCallInfo's later
    public void registerUnresolved(ExitCallInfo exitCallInfo) {
        // A call without identifying properties is still registered; only its display name is left
        // untruncated.
        Map<String, String> identifyingProperties = exitCallInfo.getIdentifyingProperties();
        if (identifyingProperties == null || identifyingProperties.isEmpty()) {
            logger.debug(strings[9] + exitCallInfo);
        } else {
            truncateDisplayName(exitCallInfo);
        }

        // An existing entry is kept, so registering the same call twice does not disturb the
        // bounded cache.
        if (!unresolvedCalls.containsKey(exitCallInfo)) {
            unresolvedCalls.put(exitCallInfo, emptyString);
        }
    }

    /**
     * Example: a 150-char display name is cut to its first 100 chars; null or empty names are left
     * as they are.
     */
    public void truncateDisplayName(ExitCallInfo exitCallInfo) {
        String displayName = exitCallInfo.getDisplayName();
        if (StringUtils.isNotEmpty(displayName)) {
            int limit = 100;
            if (displayName.length() > limit) {
                exitCallInfo.setDisplayName(displayName.substring(0, limit));
            }
        }
    }

    public Collection<Long> getPendingIds() {
        return pendingIds.keyCollection();
    }

    public Collection<Long> getIgnoredIds() {
        return ignoredIds.keyCollection();
    }

    /**
     * Unlike addPendingIdIfNotIgnored, this does not check ignoredIds, so restoreState can leave
     * an id both pending and ignored.
     */
    public void addPendingId(Long id) {
        if (!pendingIds.containsKey(id)) {
            pendingIds.put(id, emptyString);
        }
    }

    /**
     * Ignored ids are never made pending through this method.
     */
    public void addPendingIdIfNotIgnored(Long id) {
        if (ignoredIds.containsKey(id)) {
            return;
        }
        if (!pendingIds.containsKey(id)) {
            pendingIds.put(id, emptyString);
        }
    }

    /** @return true unless the id is among those ignored */
    public boolean canRegister(ComponentKey id) {
        // Matches on the long id inside the key, because ignoredIds is keyed by Long.
        return !ignoredIds.containsKey(id.getId());
    }

    public boolean isPending(ComponentKey id) {
        boolean isPending = pendingIds.containsKey(id.getId());
        if (isPending && logger.isDebugEnabled()) {
            logger.debug(strings[8] + id + strings[7]);
        }
        return isPending;
    }

    /**
     * The id is dropped from pending first, so it ends up only in ignoredIds.
     */
    public void moveToIgnored(Long id) {
        pendingIds.remove(id);
        ignoredIds.put(id, emptyString);
    }

    /**
     * Returns the text of the parent key recorded for the call id by markResolvedWithParent or
     * restoreState, or null when no state exists.
     */
    public String getBackendName(ComponentKey backendId) {
        BackendState backendState = backendStates.get(backendId);
        if (backendState != null) {
            if (backendState.isReuse()) {
                return emptyString + backendState.getParentKey().toString();
            }
            return backendState.getParentKey().toString();
        }
        return null;
    }

    /**
     * Determine if the backend was recently touched.  The first time a backend is found not to be stale an agent
     * event is reported for it.
     *
     * @param id - the id of the entity
     *
     * @return true when we do not have a last touch time, or when the entity has not been seen in some period of time.
     */
    public boolean isStale(ComponentKey id) {
        // Starts as stale, so an unknown id or a never-touched state (last touched 0) counts as
        // stale.
        boolean stale = true;
        BackendState backendState = backendStates.get(id);
        if (backendState != null && backendState.getLastTouched() > 0) {
            long now = AgentIdentity.currentTimeMillis();
            // Example: touched at 1,000,000 ms with a threshold of 300,000: at 1,200,000 it is not
            // stale, at 1,400,000 it is.
            stale = backendState.getLastTouched() + staleThreshold < now;
            if (logger.isDebugEnabled()) {
                logger.debug(strings[0] + stale);
            }

            // The warned flag is set after publishing, so each state object raises the event at
            // most once.
            if (!stale && !backendState.isWarned()) {
                warnStale(now, id, backendState);
                backendState.setWarned(true);
            }
        }
        return stale;
    }

    /**
     * Logs a warning and publishes it as an agent event.
     *
     * @param now - a time stamp of this message
     * @param id - the exit call id
     * @param backendState - the state information for the exit call
     */
    private void warnStale(long now, ComponentKey id, BackendState backendState) {
        // Logs the message, then publishes it as a WARN agent event whose custom data holds the
        // call id and the parent key, through the agent's event service.
        final String message = strings[28] + id + strings[24]
                + backendState.getParentKey();
        logger.warn(message);
        Map<String, String> customStuff = new HashMap<String, String>();
        customStuff.put(strings[27], id.toString());
        customStuff.put(strings[25], backendState.getParentKey().toString());
        AgentEventData eventData = new AgentEventData(now, NotificationSeverity.WARN, EventType.AGENT_EVENT,
                customStuff, message);
        eventData.setSubType(strings[26]);
        agentConfig.getEventService().publishEvent(eventData);
    }

    /**
     * Unknown ids are ignored; this is the only place in this class that gives a state the
     * positive last-touched time isStale looks for.
     */
    public void touchBackend(ComponentKey id) {
        BackendState backendState = backendStates.get(id);
        if (backendState != null) {
            backendState.setLastTouched(AgentIdentity.currentTimeMillis());
        }
    }

    public BackendState getBackendState(ComponentKey id) {
        return backendStates.get(id);
    }

    public boolean hasUnresolved() {
        return !unresolvedCalls.hasNoEntries();
    }

    public void putBackendByName(String name, ExitPointDescriptor descriptor) {
        backendsByName.put(name, descriptor);
    }

    public ExitPointDescriptor getBackendByName(String name) {
        return backendsByName.get(name);
    }

    public void putSecondaryBackend(String name, ExitPointDescriptor descriptor) {
        secondaryBackendsByName.put(name, descriptor);
    }

    public ExitPointDescriptor getSecondaryBackend(String name) {
        return secondaryBackendsByName.get(name);
    }

    /**
     * reset the counter, the resolved calls and the name caches.
     */
    public void reset() {
        // resolvedBackends, backendStates and the unresolved, pending and ignored caches are left
        // untouched.
        idGenerator.setValue(NO_VALUE);
        resolvedCalls.clear();
        clearNameCaches();
    }

    public void clearNameCaches()
    {
        backendsByName.clear();
        secondaryBackendsByName.clear();
    }

    public Map<ExitCallInfo, ExitPointDescriptor> getResolvedBackends() {
        return CollectionUtils.copyOf(resolvedBackends);
    }

    public Map<ExitCallInfo, ExitPointDescriptor> getBackendMap() {
        return CollectionUtils.copyOf(resolvedCalls);
    }

    public Collection<ExitCallInfo> getUnresolvedInfos() {
        return unresolvedCalls.keyCollection();
    }

    /**
     * Remove all entries that reference the given backendIds.
     *
     * @param backendIdsToClear - the backend ids that we want to remove from the calls
     */
    protected void removeBackendsFor(Set<Long> backendIdsToClear) {
        // Scans both resolved maps for descriptors whose key id is in the set, and removes those
        // entries.
        boolean removedSomething = false;
        SimpleIterator<ExitCallInfo> iter = resolvedCalls.keyIterator();
        while (iter.hasNext()) {
            ExitCallInfo info = iter.next();
            ExitPointDescriptor descriptor = resolvedCalls.get(info);
            if (descriptor != null && backendIdsToClear.contains(descriptor.getKey().getId())) {
                resolvedCalls.remove(info);
                removedSomething = true;
                logger.info(strings[18] + info);
            }
        }
        Set<ExitCallInfo> keysToRemove = resolvedBackends.keySet();
        for (ExitCallInfo info : keysToRemove) {
            ExitPointDescriptor descriptor = resolvedBackends.get(info);
            if (descriptor != null && backendIdsToClear.contains(descriptor.getKey().getId())) {
                resolvedBackends.remove(info);
                removedSomething = true;
                logger.info(strings[19] + info);
            }
        }
        // if we cleared some entries also clear the name caches
        if (removedSomething) {
            clearNameCaches();
        }
    }

    /**
     * Looks up the backend name for the given exit point type and sub type.  If no resolved backend is known yet,
     * the exit call is registered as unresolved.
     *
     * @return - the resolved backend name, or fallbackValue if none is known
     */
    public String resolveBackendName(TransactionExitPointType exitPointType, final String exitPointSubType) {
        // On a cache miss, finds or creates the exit call for this type and subtype, then checks
        // resolvedCalls. An unresolved call is registered, so a later buildUnresolvedCalls can
        // request its resolution; a resolved one has its name cached.
        if (agentConfig.isBackendNamingEnabled()) {
            String exitName = nameResolver.resolveName(exitPointType, exitPointSubType);
            String nameKey = strings[6] + exitName;
            String backendName = null;
            ExitPointDescriptor backendInfo = getSecondaryBackend(
                    nameKey);
            if (backendInfo == null) {
                ExitCallInfo info = exitPointStore.get(exitPointType, exitPointSubType);
                // not prefilled, so we create the info
                if (info == null) {
                    Map<String, String> nameMap = new HashMap<String, String>();
                    nameMap.put(nameKey, strings[5]);
                    // The made-up call has a single identifying property keyed by nameKey, and
                    // nameKey as its display name.
                    info = new ExitCallInfo(exitPointType, nameMap);
                    info.setExitPointSubtype(exitPointSubType);
                    info.setDisplayName(nameKey);
                    // Stored so that repeated lookups reuse this instance, which then matches the
                    // same unresolved and resolved map keys.
                    exitPointStore.put(exitPointType, exitPointSubType, info);
                }
                backendInfo = findResolvedBackend(info);
                if (backendInfo == null) {
                    registerUnresolved(info);
                } else {
                    // Only successful lookups are cached, so unresolved names are retried on each
                    // call.
                    putSecondaryBackend(nameKey, backendInfo);
                    backendName = backendInfo.getName();
                }
            } else {
                backendName = backendInfo.getName();
            }
            // A descriptor with a null name also falls back.
            return backendName == null ? ExitCallRegistry.fallbackValue : backendName;
        }
        BackendNamingSupport.notifyDisabled();
        return fallbackValue;
    }

    /**
     * Add the unresolved calls listener to the agent configuration.
     */
    protected void registerListener() {
        // agentConfig may be null
        if (agentConfig != null) {
            agentConfig.addListener(new UnresolvedCallsListener(unresolvedCalls));
        }
    }

    /**
     * Restore the registry from a resolution result.
     *
     * @param result the resolution result to restore from.
     */
    public void restoreState(ResolutionResult result) {
        if (logger.isDebugEnabled()) {
            logger.debug(strings[3] + result + emptyString);
        }
        RegistryState resolvedState = result.getRegistryState();
        if (resolvedState != null) {
            // take the backends and backend states from the saved state
            resolvedBackends = new MapWrapper<ExitCallInfo, ExitPointDescriptor>(
                    resolvedState.getResolvedBackends());
            backendStates = new MapWrapper<ComponentKey, BackendState>(
                    resolvedState.getBackendStates());
            // The name caches may point at descriptors from the old maps.
            backendsByName.clear();
            secondaryBackendsByName.clear();
            // Drops from resolvedCalls the calls the saved state lists as removed.
            for (ExitCallInfo call : resolvedState.getRemovedCalls()) {
                resolvedCalls.remove(call);
            }
            // either replace the ignored ids with the ones from the state, or make the ignored ids that the state
            // does not know about pending again
            if (resolvedState.isIgnoredIdsReset()) {
                // Example: state ignored ids {5, 6} with reset set gives ignoredIds {5, 6}, and 5
                // and 6 are removed from pending.
                ignoredIds.clear();
                for (Long callId : resolvedState.getIgnoredIds()) {
                    moveToIgnored(callId);
                }
            } else {
                // Example: local ignored ids {5, 7} and state {5} put 7 back into pending, while 7
                // also stays ignored.
                SimpleIterator<Long> iter = ignoredIds.keyIterator();
                while (iter.hasNext()) {
                    Long callId = iter.next();
                    if (!resolvedState.getIgnoredIds().contains(callId)) {
                        addPendingId(callId);
                    }
                }
            }
        }
        // Runs even when the result carries no registry state.
        removeBackendsFor(result.getRemovedBackendIds());
    }

    /**
     * Each char is XORed in place with a key chosen by its index mod 5, where index 0 and 4 share
     * a key; the array passed in is changed, and the result is interned.
     */
    private static String decodeString(char[] chars) {
        int len = chars.length;
        char[] temp = chars;
        for (int xi = 0; len > xi; xi++) {
            int xk;
            switch (xi % 5) {
                case 0: {
                    xk = 0x17;
                    break;
                }
                case 1: {
                    xk = 'y';
                    break;
                }
                case 2: {
                    xk = 's';
                    break;
                }
                case 3: {
                    xk = '1';
                    break;
                }
                default: {
                    xk = 0x17;
                }
            }
            temp[xi] = (char) (temp[xi] ^ xk);
        }
        return new String(temp).intern();
    }

    /**
     * Only a one-char input is altered, XORed with the key that decodeString applies at index 0,
     * so that char comes back unchanged after decoding.
     */
    private static char[] scrambleChars(String x) {
        char[] tmp = x.toCharArray();
        if (tmp.length == 1) {
            tmp[0] = (char) (tmp[0] ^ 0x17);
        }
        return tmp;
    }

    /**
     * Declared before the static block, so the array already exists when the block fills it;
     * moving this below the block would make the block write into null.
     */
    private static final String[] strings = new String[31];

    static {
        // Fills fallbackValue and the 31-entry table used for log text, cache names and event
        // keys.
        fallbackValue = decodeString(scrambleChars(""));

        strings[0] = decodeString(scrambleChars(""));

        strings[1] = decodeString(scrambleChars(""));
        strings[2] = decodeString(scrambleChars(""));

        strings[3] = decodeString(scrambleChars(""));

        strings[4] = decodeString(scrambleChars(""));

        strings[5] = decodeString(scrambleChars(""));

        strings[6] = decodeString(scrambleChars(""));

        strings[7] = decodeString(scrambleChars(""));

        strings[8] = decodeString(scrambleChars(""));

        strings[9] = decodeString(scrambleChars(""));

        strings[10] = decodeString(scrambleChars(""));

        strings[11] = decodeString(scrambleChars(""));

        strings[12] = decodeString(scrambleChars(""));

        strings[13] = decodeString(scrambleChars(""));

        strings[14] = decodeString(scrambleChars(""));

        strings[15] = decodeString(scrambleChars(""));

        strings[16] = decodeString(scrambleChars(""));

        strings[17] = decodeString(scrambleChars(""));

        strings[18] = decodeString(scrambleChars(""));

        strings[19] = decodeString(scrambleChars(""));

        strings[20] = decodeString(scrambleChars(""));

        strings[21] = decodeString(scrambleChars(""));

        strings[22] = decodeString(scrambleChars(""));

        strings[23] = decodeString(scrambleChars(""));

        strings[24] = decodeString(scrambleChars(""));

        strings[25] = decodeString(scrambleChars(""));

        strings[26] = decodeString(scrambleChars(""));

        strings[27] = decodeString(scrambleChars(""));

        strings[28] = decodeString(scrambleChars(""));

        strings[29] = decodeString(scrambleChars(""));

        strings[30] = decodeString(scrambleChars(""));

        // The logger comes last, so nothing in the static block may log.
        logger = Logger.getLogger(decodeString(scrambleChars("")));
    }

}
