/*
 * Builds WebServiceInfo from the first call argument only, so params must hold at least one
 * element. The target, class and method are ignored.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/** Reads the names of a Spring web service call from the message context it receives. */
public class SpringCallHandler implements InterceptionHandler {

    public MetadataProvider resolve(Object target, String className, String methodName, Object[] params) {
        return new WebServiceInfo(params[0]);
    }
}
