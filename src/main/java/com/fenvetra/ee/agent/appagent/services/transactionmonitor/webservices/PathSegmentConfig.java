/*
 * Builds a WebServiceOperationResolver from the invoked target and the first call argument.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Reads the names of a CXF service call from the message it receives; it keeps no path segment count.
 */
public class PathSegmentConfig implements InterceptionHandler {

    /**
     * Ignores its argument, so calling it changes nothing.
     */
    public static void setSegmentCount(int count) {
    }

    public MetadataProvider resolve(Object target, String className, String methodName, Object[] params) {
        return new WebServiceOperationResolver(target, params[0]);
    }
}
