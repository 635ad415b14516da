package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Reads the names of a CXF service call from the message it receives, and holds how many path segments
 * name a CXF transaction.
 */
public class PathSegmentConfig implements InterceptionHandler {
    private static volatile int segmentCount;

    public static void setSegmentCount(int count) {
        segmentCount = count;
    }

    public static int getSegmentCount() {
        return segmentCount;
    }

    public MetadataProvider resolve(Object target, String className, String methodName, Object[] params) {
        return new WebServiceOperationResolver(target, params[0]);
    }
}
