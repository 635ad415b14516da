/*
 * Adapts the Axis stack to InterceptionHandler by wrapping the invoked target in
 * ServiceEndpointInfo. The class, method and arguments are ignored.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/** Reads the names of an Axis service call from the invoked handler. */
public class AxisInterceptionHandler implements InterceptionHandler {

    public MetadataProvider resolve(Object target, String className, String methodName, Object[] params) {
        return new ServiceEndpointInfo(target);
    }
}
