/*
 * Builds an EndpointInfoReader for the invoked target and returns it as the call's provider.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/** Reads the names of a JBoss web service call from the invoked object. */
public class JBossCallHandler implements InterceptionHandler {

    public MetadataProvider resolve(Object target, String className, String methodName, Object[] params) {
        EndpointInfoReader reader = new EndpointInfoReader();
        reader.setTarget(target);
        // The target must be set before loading, and the info is loaded once here, so the returned
        // reader is already filled.
        reader.loadEndpointInfo();
        return reader;
    }
}
