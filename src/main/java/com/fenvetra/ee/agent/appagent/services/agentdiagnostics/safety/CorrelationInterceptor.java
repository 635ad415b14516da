/*
 * Holds a shared map from keys to sets of ids, and the scheduler. On every retransform callback
 * each key then in the map is removed from the scheduler, whichever classes were passed, and the
 * map's own entries are left in place.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.services.bciengine.RetransformCallback;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.javaspecific.ConcurrentSet;

/**
 * Told by the engine once the classes of a registration have been instrumented again: their keys are done
 * with, and the scheduler stops tracking them.
 */
class CorrelationInterceptor implements RetransformCallback {

    private final ConcurrentKeyedMap<String, ConcurrentSet<Integer>> interceptors;

    private final SafetyScheduler scheduler;

    CorrelationInterceptor(ConcurrentKeyedMap<String, ConcurrentSet<Integer>> interceptors, SafetyScheduler scheduler) {
        this.interceptors = interceptors;
        this.scheduler = scheduler;
    }

    @Override
    public void onRetransformed(Class<?>... classes) {
        for (String key : interceptors.keySet()) {
            scheduler.removeKey(key);
        }
    }
}
