/*
 * All its work happens when the intercepted call ends. It picks the structure through structureOf,
 * which subclasses override, and registers it with the service's memory monitor. Only when that
 * registration returns true is the structure also handed to the memory tracker.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;

/**
 * Takes the object a configured method returns under monitoring as a custom memory structure, and hooks the cache
 * methods of its class.
 */
public class MethodMemoryInterceptor extends AMethodInterceptor {

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return false;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int interceptorId) {
        // Nothing needs carrying from begin to end, so no state is kept and the parameters are not
        // passed.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrown, Object returnValue, int interceptorId) {
        Object structure = structureOf(invokedObject, returnValue);
        // A call that threw, gave no structure, or ran while the structure switch was off
        // registers nothing.
        if (thrown != null || structure == null || !MonitorConfigUtil.isStructureEnabled()) {
            return;
        }
        // The interceptor id serves as the frame id of the tracked data.
        if (ObjectMonitorService.getMemoryMonitor().trackObjectData(structure, interceptorId, ApplicationDiagnosticDataType.MEMORY)) {
            ObjectMonitorService.getAgentOperations().getEventService().getMemoryTracker().trackObject(structure, interceptorId);
        }
    }

    protected Object structureOf(Object invokedObject, Object returnValue) {
        return returnValue;
    }
}
