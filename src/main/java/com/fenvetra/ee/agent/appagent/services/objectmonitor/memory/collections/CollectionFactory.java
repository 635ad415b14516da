/*
 * Hands each captured object, with its class name, to MemoryMonitor.recordAllocationNamed. It
 * skips this when the boot registry reports collection capture instrumentation disabled, and it
 * checks that flag on every call.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;

/**
 * Records the collections whose iterators, entries or instrumented methods are used while collection capture is on.
 */
public class CollectionFactory extends CaptureInterceptor {

    void capture(Object target, String className) {
        if (!FastInterceptorClassRegistryBoot.isDisableCollectionCaptureInstrumentation()) {
            MemoryMonitor.recordAllocationNamed(target, className);
        }
    }
}
