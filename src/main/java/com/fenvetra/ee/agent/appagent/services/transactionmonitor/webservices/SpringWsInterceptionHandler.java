/*
 * Wraps the invoked target in a WrappedObjectLabel. The class name, method name and arguments are
 * not used.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/** Names a Spring web service call after the invoked endpoint. */
public class SpringWsInterceptionHandler implements InterceptionHandler {

    public MetadataProvider resolve(Object target, String className, String methodName, Object[] params) {
        return new WrappedObjectLabel(target);
    }
}
