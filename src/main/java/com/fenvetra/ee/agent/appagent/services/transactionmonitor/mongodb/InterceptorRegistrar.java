package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

/** Marks the parts of the MongoDB monitoring that register interceptors with the instrumentation engine. */
public interface InterceptorRegistrar {
}
