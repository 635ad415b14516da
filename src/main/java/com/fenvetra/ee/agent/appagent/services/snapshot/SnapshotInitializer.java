/*
 * Registers the snapshot service's fast interceptor with the boot registry, so instrumented code
 * can reach it by id.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;

import java.util.Map;

/**
 * Binds the interceptors of the snapshot service that the instrumented code calls by their fast id.
 */
class SnapshotInitializer {

    void initialize(InstrumentationContext instrumentationContext, Map<String, String> config) {
        // Context and config are not read; each call binds a new LoopReportInterceptor.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new LoopReportInterceptor());
    }
}
