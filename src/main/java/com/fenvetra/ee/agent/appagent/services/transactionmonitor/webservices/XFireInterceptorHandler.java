/*
 * Builds a WebServiceOperationResolver from the invoked target alone, unlike the CXF handler,
 * which also passes the first argument.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/** Reads the names of an XFire service call from the invoked object. */
public class XFireInterceptorHandler implements InterceptionHandler {

    public MetadataProvider resolve(Object target, String className, String methodName, Object[] params) {
        return new WebServiceOperationResolver(target);
    }
}
