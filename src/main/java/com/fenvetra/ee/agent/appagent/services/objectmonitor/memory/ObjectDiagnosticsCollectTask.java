/*
 * Runs one pass over the monitored objects registered by ObjectRegistrationTask, either measuring
 * each one or reporting its last known size. Each object in the applier's identity map leads to a
 * string key, then to a ComponentKey in entries-by-key, then to a MemoryCacheEntry in
 * snapshots-by-id. On sampling passes MEMORY entries are sized in bytes and COLLECTIONS entries
 * are counted by element, with the operation listener told around each measurement. The pass ends
 * with reportMemoryMetrics.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitoredObjectConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectConfigRegistry;
import com.fenvetra.ee.agent.util.ComponentKey;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.util.javaspecific.Runnable;
import com.fenvetra.ee.util.memory.ObjectSizer;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.Collection;
import java.util.Map;

class ObjectDiagnosticsCollectTask implements Runnable
{
    private final MemoryConfigApplier ownerAlias;
    final MemoryConfigApplier owner;


    public ObjectDiagnosticsCollectTask(MemoryConfigApplier owner, MemoryConfigApplier ownerAlias) {
        this.owner = owner;
        this.ownerAlias = ownerAlias;
    }


    /**
     * Any Throwable from the pass is logged here and not rethrown.
     */
    public void run() {
        try {
            collectDiagnostics();
        } catch (Throwable e) {
            MemoryConfigApplier.getLog().error("".intern(), e);
        }
    }

    public void collectDiagnostics() {
        boolean bDebug = false;

        // Nothing is collected until the configuration channel reports the agent initialized and
        // enabled, and the pass also stops when isEnabled is true for the applier.
        if (!MemoryConfigApplier.getConfigurationChannel(ownerAlias).isInitializedAndAgentEnabled()) {
            return;
        }

        if (MemoryConfigApplier.isEnabled(ownerAlias)) {
            return;
        }

        // sizes are only taken when the counter is a multiple of the level
        boolean sample = MemoryConfigApplier.getTimeSource(ownerAlias).getCount() % ownerAlias.getLevel() == 0;
        // After a sample the counter is set back to 1; with level 3, a count of 3 or 6 takes a
        // sample and a count of 4 does not. A level of 0 makes the modulo throw
        // ArithmeticException, which run logs.
        if (sample)
        	MemoryConfigApplier.getTimeSource(ownerAlias).setCount(1);

        ObjectSizer calculator = MemoryConfigApplier.getMemoryCalculator(ownerAlias).createSizer();

        for(Object object: MemoryConfigApplier.getIdentityMap(ownerAlias).keySet()) {
            String key = (String) MemoryConfigApplier.getIdentityMap(ownerAlias).get(object);

            ComponentKey keyObj = (ComponentKey) MemoryConfigApplier.getEntriesByKeyOf(ownerAlias).get(key);
            // A key without a registered ComponentKey, or an id without a cache entry, is logged
            // and skipped rather than ending the pass.
            if (keyObj == null) {
                MemoryConfigApplier.getLog().warn("".intern() + keyObj + "".intern());
                continue;
            }

            MemoryCacheEntry entry = (MemoryCacheEntry) MemoryConfigApplier.getSnapshotsByIdOf(ownerAlias).get(keyObj.getId());
            if (entry == null) {
                MemoryConfigApplier.getLog().info("".intern());
                continue;
            }
            
            // Entries whose type is switched off by configuration are skipped in both sampling and
            // non-sampling passes.
            boolean collect = shouldCollect(keyObj.getId().longValue(), entry.getDiagnosticType());
            if (!collect) 
        	{
                continue;
            }

            if (sample) 
        	{

                // The byte size is bracketed by onMemorySampleStart and onMemorySampleEnd with the
                // same id and sizer, and only a nonzero size reaches reportCollectionMetric.
                if (entry.getDiagnosticType() == ApplicationDiagnosticDataType.MEMORY) {
                    MemoryConfigApplier.getOperationListenerOf(ownerAlias).onMemorySampleStart(keyObj.getId().longValue(), calculator);
                    long size = calculator.sizeOf(object, key, keyObj.getId().longValue());
                    MemoryConfigApplier.getOperationListenerOf(ownerAlias).onMemorySampleEnd(keyObj.getId().longValue(), size, calculator);
                    if (size == 0) {
                    }
                    else {
                        ownerAlias.reportCollectionMetric(entry.getDiagnosticType(), keyObj.getId().longValue(), size);
                    }
                }

                if (entry.getDiagnosticType() == ApplicationDiagnosticDataType.COLLECTIONS) {
                    // -1 marks an object that is neither a Collection nor a Map; such an entry is
                    // only warned about and nothing is recorded for it.
                    int size = -1;
                    if (entry.isCollection()) 
                	{
                        size = ((Collection) object).size();
                    }
                    else if (entry.isMap()) 
                	{
                        size = ((Map) object).size();
                    }
                    if (size > -1) {
                        // The listener's return value decides whether the byte size is also
                        // computed and logged; the element count is recorded either way.
                        boolean  dumpMemoryUsage = MemoryConfigApplier.getOperationListenerOf(ownerAlias).onCollectionSample(keyObj.getId().longValue(), size, calculator);
                        if (dumpMemoryUsage) {
                            long memUsage = calculator.sizeOf(object, key, keyObj.getId().longValue());

                            MemoryConfigApplier.getLog().info("".intern() + key + "".intern() + keyObj + "".intern() + StringUtils.formatBytes(memUsage) + "".intern());
                        }
                        MemoryConfigApplier.getOperationListenerOf(ownerAlias).onCollectionSampleEnd(keyObj.getId().longValue(), calculator);
                    

                        MemoryConfigApplier.getTransactionMetrics(ownerAlias).recordCollectionSize(entry.getDiagnosticType(), keyObj.getId().longValue(), size);

                        if (MemoryConfigApplier.getLog().isDebugEnabled()) {
                            MemoryConfigApplier.getLog().debug("".intern() + keyObj + "".intern() + size + "".intern());
                        }
                        ownerAlias.recordMemoryMetric(ApplicationDiagnosticDataType.COLLECTIONS, keyObj.getId().longValue(), size);
                        if (bDebug) {
                            MemoryConfigApplier.getLog().warn("".intern());
                        }

                    }
                    else {
                        MemoryConfigApplier.getLog().warn("".intern());
                    }
                    if (bDebug) {
                        ownerAlias.reportSize(entry.getDiagnosticType(), keyObj.getId().longValue());
                    }
                }
            }
            else {
                // Between samples the applier reports the size it already holds for this id,
                // without touching the object.
                ownerAlias.reportSize(entry.getDiagnosticType(), keyObj.getId().longValue());
            }
            if (bDebug) break;
        }

        // Metrics are reported once per pass after the loop, even when no entry was visited.
        ownerAlias.reportMemoryMetrics();
    }


    /**
     * COLLECTIONS depends only on the global collection-monitoring flag. MEMORY needs a sample
     * entry whose ComponentKey resolves to a MonitoredObjectConfig with class tracking on, plus
     * memory monitoring enabled. Any other type is not collected.
     */
    boolean shouldCollect(long id, ApplicationDiagnosticDataType type) {
        if (type == ApplicationDiagnosticDataType.COLLECTIONS) {
            return MonitorConfigUtil.isCollectionMonitoringEnabled();
        }
        else if (type == ApplicationDiagnosticDataType.MEMORY) {
            ComponentKey sample = (ComponentKey) MemoryConfigApplier.getSampleEntries(ownerAlias).get(id);
            if (null != sample) {
                MonitoredObjectConfig sampleCfg = ObjectConfigRegistry.getObject(sample.getId().longValue());
                if (null != sampleCfg) {
                    boolean track = sampleCfg.isClassTracking();
                    return track && MonitorConfigUtil.isMemoryMonitoringEnabled();
                }
                // A sample entry whose config no longer exists is cleared for this type and id, so
                // later passes return false early.
                MemoryConfigApplier.clearEntryOf(ownerAlias, type, Long.valueOf(id));
            }
        }
        return false;
    }
}
