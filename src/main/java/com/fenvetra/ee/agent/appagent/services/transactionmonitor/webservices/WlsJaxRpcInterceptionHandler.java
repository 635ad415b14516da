/*
 * Uses the same WebServiceMetadataReader on the invoked target as the generic JAX-RPC handler, and
 * ignores the class, method and arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/** Reads the names of a JAX-RPC service call of the WebLogic stack from the invoked object. */
public class WlsJaxRpcInterceptionHandler implements InterceptionHandler {

    public MetadataProvider resolve(Object target, String className, String methodName, Object[] params) {
        return new WebServiceMetadataReader(target);
    }
}
