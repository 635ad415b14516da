/*
 * Keeps the deep size requests currently running, one per object id. isTracked tells callers
 * whether an object is under a live request, and the periodic run removes expired requests and
 * records each controller request as SUCCESSFUL. getOperationStatuses hands those statuses out
 * once each.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryConfigApplier;
import com.fenvetra.ee.agent.util.PeriodicTask;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The deep size operations on tracked objects: while one runs, the objects of its tracked object are measured; when
 * its time is up it is reported as done.
 */
public class TrackedObjectManager extends PeriodicTask {

    private final Map<Long, OperationRequest> running = new ConcurrentHashMap<Long, OperationRequest>();
    private final Map<Long, AppAgentOperationStatus> statuses = new ConcurrentHashMap<Long, AppAgentOperationStatus>();

    public TrackedObjectManager(MemoryConfigApplier objects, InstrumentationContext context, Scheduler scheduler) {
        super(scheduler);
    }

    protected void clear() {
        // Drops running requests without recording any status.
        running.clear();
    }

    public void scheduleOperations(Collection<OperationRequest> operations) {
        for (OperationRequest operation : operations) {
            // A later request for the same object replaces the earlier one, which then gets no
            // status.
            running.put(operation.getObjectId(), operation);
        }
    }

    public boolean isTracked(Long objectId) {
        OperationRequest operation = running.get(objectId);
        // Checks the clock itself, so a request past its end stops counting as tracked even before
        // run removes it.
        return operation != null && !operation.isExpired(System.currentTimeMillis());
    }

    public void removeObjects(Collection<Long> objectIds) {
        // Requests removed here get no status.
        running.keySet().removeAll(objectIds);
    }

    public Map<Long, AppAgentOperationStatus> getOperationStatuses() {
        Map<Long, AppAgentOperationStatus> result = new HashMap<Long, AppAgentOperationStatus>(statuses);
        statuses.keySet().removeAll(result.keySet());
        return result;
    }

    public void run() {
        long now = System.currentTimeMillis();
        for (Iterator<OperationRequest> it = running.values().iterator(); it.hasNext(); ) {
            OperationRequest operation = it.next();
            if (operation.isExpired(now)) {
                // The iterator of a ConcurrentHashMap view supports remove and tolerates
                // concurrent puts.
                it.remove();
                // Requests the agent made itself (id -1) end without a status.
                if (operation.getId() != -1L) {
                    statuses.put(operation.getId(), AppAgentOperationStatus.SUCCESSFUL);
                }
            }
        }
    }
}
