/*
 * Wraps the invoked target in a WebServiceMetadataReader. The class, method and arguments are
 * ignored, as in the WebLogic handler.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/** Reads the names of a JAX-RPC service call from the invoked object. */
public class JaxRpcHandler implements InterceptionHandler {

    public MetadataProvider resolve(Object target, String className, String methodName, Object[] params) {
        return new WebServiceMetadataReader(target);
    }
}
