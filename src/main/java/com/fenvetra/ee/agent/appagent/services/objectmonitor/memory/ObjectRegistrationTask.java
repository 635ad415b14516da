/*
 * Registers pending monitored objects with the metrics channel and, once resolve returns numeric
 * ids for their keys, moves their bookkeeping from key-indexed maps into id-indexed ones.
 * processPending does nothing until the agent is initialized and enabled and a pending map is
 * non-empty. It then runs activateRequests for memory and collection requests and, with object
 * tracking enabled, registerTrackedObjects for tracked-object snapshots. The identity map,
 * entries-by-key, snapshots-by-id and sample entries filled here are what
 * ObjectDiagnosticsCollectTask reads on each pass.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DiagnosticDataFactory;
import com.fenvetra.ee.agent.util.ComponentKey;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.util.ObjectCountTracker;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.collections.ObjectSet;
import com.fenvetra.ee.util.javaspecific.ClockSource;
import com.fenvetra.ee.util.javaspecific.Runnable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ObjectRegistrationTask implements Runnable
{

    private final MemoryConfigApplier ownerAlias;

    final MemoryConfigApplier registrationTaskAlias;

    public ObjectRegistrationTask(MemoryConfigApplier registrationTaskAlias, MemoryConfigApplier ownerAlias) {
        this.registrationTaskAlias = registrationTaskAlias;
        this.ownerAlias = ownerAlias;
    }

    /**
     * Any Throwable from processPending is logged here and not rethrown.
     */
    public void run() {
        try {
            processPending();
        } catch (Throwable e) {
            MemoryConfigApplier.getLog().error("".intern(), e);
        }
    }

    public void processPending() {
        if (!MemoryConfigApplier.getConfigurationChannel(ownerAlias).isInitializedAndAgentEnabled()) {
            return;
        }

        if (MemoryConfigApplier.getSnapshotsByKey(ownerAlias).size() == 0 &&
                MemoryConfigApplier.getInfosByKey(ownerAlias).size() == 0) {
            return;
        }

        // Memory and collection requests are resolved only when collections-by-key holds objects
        // waiting to be attached to them.
        if (MemoryConfigApplier.getCollectionsByKey(ownerAlias).size() > 0) {
            activateRequests();
        }

        if (MonitorConfigUtil.isObjectTrackingEnabled() && MemoryConfigApplier.getInfosByKey(ownerAlias).size() > 0) {
            registerTrackedObjects();
        }
    }


    private void registerTrackedObjects() 
    {
        boolean  bDebug = false;
        MemoryConfigApplier.getLog().info("".intern() + MemoryConfigApplier.getInfosByKey(ownerAlias).keys());
        List dtosForService = new ArrayList(MemoryConfigApplier.getInfosByKey(ownerAlias).size());

        // The recent-page-keys set is the lock for infos-by-key both here and at the removals
        // below, so the walk and the removals do not interleave.
        synchronized (MemoryConfigApplier.getRecentPageKeys(ownerAlias)) {
            for (final Object keyObj1 : (Collection) MemoryConfigApplier.getInfosByKey(ownerAlias).keys()) 
            {
                final String key = (String) keyObj1;

                // Names already in entries-by-name were registered earlier and are not sent again.
                if (MemoryConfigApplier.getEntriesByName(ownerAlias).get(key) != null) 
                {
                    continue;
                }

                MemorySnapshot value = (MemorySnapshot) MemoryConfigApplier.getInfosByKey(ownerAlias).get(key);
                if (null != value) {
                    dtosForService.add(DiagnosticDataFactory.create(value.name,
                            value.name, value.name,
                            ApplicationDiagnosticDataType.TRACKED_OBJECT, value.attributes));
                }
                if (bDebug) break;

            }
        }
        // resolve runs outside the lock; a null mapping leaves every snapshot pending for the next
        // call.
        Map mapping = MemoryConfigApplier.getMetricsChannel(ownerAlias)
                .resolve(dtosForService, MemoryConfigApplier.getLog()).getIds();
        if (mapping == null) {
            return;
        }


        for (final String key : (Set<String>) mapping.keySet())
        {
            MemorySnapshot entry;
            synchronized (MemoryConfigApplier.getRecentPageKeys(ownerAlias)) {
                // A key leaves infos-by-key and recent-page-keys together; one already removed
                // since the walk yields null and is skipped.
                entry = (MemorySnapshot) MemoryConfigApplier.getInfosByKey(ownerAlias).remove(key);
                MemoryConfigApplier.getRecentPageKeys(ownerAlias).remove(key);
            }

            if (null == entry) {
                continue;
            }
            Long id = (Long) mapping.get(key);
            synchronized (MemoryConfigApplier.getRecentObjectKeys(ownerAlias)) {
                // putIfAbsent returns null only for a name not seen before, so only newly
                // registered names are added to recent-object-keys.
                if (null == MemoryConfigApplier.getEntriesByName(ownerAlias).putIfAbsent(key, new ComponentKey(id))) {
                    MemoryConfigApplier.getRecentObjectKeys(ownerAlias).put(key, MemoryConfigApplier.getPlaceholder(ownerAlias));
                }
            }
            MemorySnapshot result;
            // If the id already has a snapshot, that earlier one is kept and its times are
            // recorded instead of the new one's.
            result = (MemorySnapshot) MemoryConfigApplier.getInfosById(ownerAlias).putIfAbsent(id, entry);

            if (result != null) {
                entry = result;
            }
            // The snapshot's startTime is recorded through recordInstanceCount and its endTime
            // through recordShallowSize.
            MemoryConfigApplier.getTransactionMetrics(ownerAlias).recordInstanceCount(ApplicationDiagnosticDataType.TRACKED_OBJECT, id.longValue(), entry.startTime);
            MemoryConfigApplier.getTransactionMetrics(ownerAlias).recordShallowSize(ApplicationDiagnosticDataType.TRACKED_OBJECT, id.longValue(), entry.endTime);
            if (bDebug) break;
        }
    }

    private void activateRequests() 
    {
        boolean  bDebug = false;
        MemoryConfigApplier.getLog().info("".intern() + MemoryConfigApplier.getSnapshotsByKey(ownerAlias));

        List dtosForService = new ArrayList(MemoryConfigApplier.getCollectionsByKey(ownerAlias).size());
        for (final Object keyObj1 : (Collection) MemoryConfigApplier.getSnapshotsByKey(ownerAlias).keys()) 
        {
            final String key = (String) keyObj1;

            MemoryCacheEntry pending = (MemoryCacheEntry) MemoryConfigApplier.getSnapshotsByKey(ownerAlias).get(key);

            // the monitored object is gone, drop the request
            if (pending.getObject() == null) 
            {
                MemoryConfigApplier.getSnapshotsByKey(ownerAlias).remove(key);
                MemoryConfigApplier.getCollectionsByKey(ownerAlias).remove(key);
                continue;
            }

            dtosForService.add(DiagnosticDataFactory.create(pending.getName(),
                    pending.getLabel(), pending.getIdentifier(),
                    pending.getDiagnosticType(), pending.getAttributes()));
            if (bDebug) break;
        }
        Map mapping = MemoryConfigApplier.getMetricsChannel(ownerAlias)
                .resolve(dtosForService, MemoryConfigApplier.getLog()).getIds();

        // With no id mapping, the requests stay in snapshots-by-key and are sent again on the next
        // call.
        if (null == mapping) 
        {
            return;
        }

        MemoryConfigApplier.getLog().info("".intern() + mapping);

        for (final String key : (Set<String>) mapping.keySet()) 
        {

            Long id = (Long) mapping.get(key);

            // Each key returned by resolve is expected to still be pending here; its entry leaves
            // snapshots-by-key now that it has an id.
            MemoryCacheEntry entry = (MemoryCacheEntry) MemoryConfigApplier.getSnapshotsByKey(ownerAlias).remove(key);

            // MEMORY and COLLECTIONS trackers differ only in the number passed at construction,
            // and putIfAbsent keeps an existing tracker when an id is resolved again.
            if (entry.getDiagnosticType() == ApplicationDiagnosticDataType.MEMORY) 
            {
                MemoryConfigApplier.getMetricsById(ownerAlias).putIfAbsent(id, new ObjectCountTracker(entry.getLabel() + "" + id + "", 30,
                        MemoryConfigApplier.getMemoryLogger()));
            }
            if (entry.getDiagnosticType() == ApplicationDiagnosticDataType.COLLECTIONS) 
            {
                MemoryConfigApplier.getMetricsById(ownerAlias).putIfAbsent(id, new ObjectCountTracker(entry.getLabel() + "" + id + "", 0,
                        MemoryConfigApplier.getMemoryLogger()));

                // A collection's tracker is seeded at once with the entry's size at the current
                // agent time.
                ObjectCountTracker counter = (ObjectCountTracker) MemoryConfigApplier.getMetricsById(ownerAlias).get(id);
                counter.record(AgentIdentity.currentTimeMillis(), entry.getSize());
            }
            // The sample entry ties the resolved id to the entry's own id, which shouldCollect in
            // ObjectDiagnosticsCollectTask looks up for MEMORY entries.
            if (null != entry.getId()) 
            {
                MemoryConfigApplier.getSampleEntries(ownerAlias).put(id, new ComponentKey(entry.getId()));
            }
            // Each resolved id gets a new ClockSource starting at 0, replacing any earlier one.
            MemoryConfigApplier.getCalculators(ownerAlias).put(id, new ClockSource(0L));

            if (entry.getMemoryInfo() != null) {
                entry.getMemoryInfo().setId(id.longValue());
                MemoryConfigApplier.getMemoryLimits(ownerAlias).register(entry.getMemoryInfo());
            }


            // The per-id object set is created on first use, so objects from repeated requests
            // under one id build up in the same set.
            ObjectSet bin = (ObjectSet) MemoryConfigApplier.getCollectionsById(ownerAlias).get(id);
            if (bin == null) 
            {
                bin = new ObjectSet();
                MemoryConfigApplier.getCollectionsById(ownerAlias).put(id, bin);
            }
            // These two entries complete the key to ComponentKey to cache entry chain that
            // ObjectDiagnosticsCollectTask follows; existing ones are left in place.
            MemoryConfigApplier.getSnapshotsByIdOf(ownerAlias).putIfAbsent(id, entry);
            MemoryConfigApplier.getEntriesByKeyOf(ownerAlias).putIfAbsent(key, new ComponentKey(id));

            // Objects gathered under the key move out of collections-by-key into the id's set;
            // each mapped key is expected to have a set here.
            ObjectSet all = (ObjectSet) MemoryConfigApplier.getCollectionsByKey(ownerAlias).remove(key);

            for (final Object obj : all.elements()) 
            {
                if (obj == null) 
                {
                    continue;
                }
                bin.add(obj);
                // The identity map is what the collection task walks; an object already mapped
                // keeps its first key.
                MemoryConfigApplier.getIdentityMap(ownerAlias).putIfAbsent(obj, key);
                if (bDebug) break;
            }
            if (bDebug) break;
        }
    }
}
