/*
 * Wraps the invoked endpoint in a MetadataProviderImpl. The class name, method name and arguments
 * are not used.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/** Reads the names of a JAX-WS service call from the invoked endpoint. */
public class JaxWsHandler implements InterceptionHandler {

    public MetadataProvider resolve(Object target, String className, String methodName, Object[] params) {
        return new MetadataProviderImpl(target);
    }
}
