/*
 * Holds content summary and dump requests for each monitored object until the sampler reports that
 * object's sample as finished. It then reads the object from the memory config applier, counts its
 * elements by class and sends the result through ObjectContentSummaryNotifier. Requests are
 * carried out only between start and stop, and the statuses of the controller's requests collect
 * in a map that getOperationStatuses drains.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryCacheEntry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryConfigApplier;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectContentSummaryNotifier;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.util.memory.CollectionMemoryInfo;
import com.fenvetra.ee.util.memory.ObjectSizer;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The content summary and content dump operations on monitored collections and memory structures: each is carried
 * out the next time its object is sampled, and reported to the controller as a content summary event giving the
 * number of elements of each class (a dump also lists the elements).
 */
public class ContentSummaryManager {

    /** The most elements a content dump lists. */
    public static volatile int maxSummaries = 100;

    private final MemoryConfigApplier objects;
    private final ObjectContentSummaryNotifier notifier;
    /**
     * Keyed by object id, so a second request for the same object replaces the first before it
     * runs.
     */
    private final Map<Long, OperationRequest> pending = new ConcurrentHashMap<Long, OperationRequest>();
    private final Map<Long, AppAgentOperationStatus> statuses = new ConcurrentHashMap<Long, AppAgentOperationStatus>();
    /**
     * While false, no request is reported as waiting and none is carried out.
     */
    private volatile boolean running;

    public ContentSummaryManager(MemoryConfigApplier objects, Scheduler scheduler, CommonServices commonServices) {
        this.objects = objects;
        this.notifier = new ObjectContentSummaryNotifier(commonServices);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
        // Statuses already recorded are kept for the next getOperationStatuses.
        pending.clear();
    }

    public void schedule(OperationRequest operation) {
        pending.put(operation.getObjectId(), operation);
    }

    public void removeObjects(Collection<Long> objectIds) {
        // Requests dropped here get no status.
        pending.keySet().removeAll(objectIds);
    }

    public Map<Long, AppAgentOperationStatus> getOperationStatuses() {
        Map<Long, AppAgentOperationStatus> result = new HashMap<Long, AppAgentOperationStatus>(statuses);
        // Only the copied keys are removed, so a status stored after the copy waits for the next
        // call.
        statuses.keySet().removeAll(result.keySet());
        return result;
    }

    public void onMemorySampleStart(long objectId, ObjectSizer sizer) {
    }

    public void onMemorySampleEnd(long objectId, long size, ObjectSizer sizer) {
        summarize(objectId);
    }

    /** Whether an operation waits on the collection, so that its memory use is to be measured too. */
    public boolean onCollectionSample(long objectId, int size, ObjectSizer sizer) {
        return running && pending.containsKey(objectId);
    }

    public void onCollectionSampleEnd(long objectId, ObjectSizer sizer) {
        summarize(objectId);
    }

    private void summarize(long objectId) {
        // The request is taken out of the concurrent map before any work, so only one sample end
        // gets it.
        OperationRequest operation = running ? pending.remove(objectId) : null;
        if (operation == null) {
            return;
        }
        MemoryCacheEntry entry = objects.getSnapshotById(objectId);
        Object object = entry == null ? null : entry.getObject();
        // Fails when the snapshot or its object is gone, or when the request's time has run out.
        // In that case nothing is reported except a FAILED status.
        boolean done = object != null && !operation.isExpired(System.currentTimeMillis());
        if (done) {
            Collection<?> elements = object instanceof Map ? ((Map<?, ?>) object).values()
                    : object instanceof Collection ? (Collection<?>) object : Collections.singleton(object);
            Map<String, Integer> counts = new TreeMap<String, Integer>();
            StringBuilder dump = new StringBuilder();
            int listed = 0;
            // toArray gives a separate array, so the counting walks a fixed set of elements.
            for (Object element : elements.toArray()) {
                // A null element is counted under the key "null".
                String className = element == null ? String.valueOf((Object) null) : element.getClass().getName();
                Integer count = counts.get(className);
                counts.put(className, count == null ? 1 : count + 1);
                // Because of the &&, listed advances only for dumps. With maxSummaries at 100,
                // elements 0 to 99 are appended by toString and the rest are only counted.
                if (operation.getType() == OperationInfo.OperationType.OBJECT_CONTENT_DUMP && listed++ < maxSummaries) {
                    dump.append(element).append('\n');
                }
            }
            // Sorted by class name, so values "a", 7 and "b" give java.lang.Integer=1 and
            // java.lang.String=2.
            Map<String, String> properties = new TreeMap<String, String>();
            for (Map.Entry<String, Integer> count : counts.entrySet()) {
                properties.put(count.getKey(), String.valueOf(count.getValue()));
            }
            CollectionMemoryInfo summary = new CollectionMemoryInfo(entry.getName(), dump.toString(), properties);
            summary.setId(objectId);
            notifier.reportContentSummary(summary);
        }
        // Requests the agent made itself (id -1) get no status.
        if (operation.getId() != -1L) {
            statuses.put(operation.getId(), done ? AppAgentOperationStatus.SUCCESSFUL : AppAgentOperationStatus.FAILED);
        }
    }
}
