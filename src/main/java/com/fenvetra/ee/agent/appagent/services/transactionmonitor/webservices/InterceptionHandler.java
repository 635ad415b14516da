/*
 * Given an intercepted call's target, names and arguments, an implementation returns a
 * MetadataProvider for that call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/** Reads, for one web service stack, the names of an intercepted service call from the call's objects. */
public interface InterceptionHandler {

    MetadataProvider resolve(Object target, String className, String methodName, Object[] params);
}
