/*
 * Builds OperationMetadata from the first call argument only. A call with an empty params array
 * throws ArrayIndexOutOfBoundsException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/** Reads the names of an Axis2 service call from the message context it receives. */
public class CallRecordPool implements InterceptionHandler {

    public MetadataProvider resolve(Object target, String className, String methodName, Object[] params) {
        return new OperationMetadata(params[0]);
    }
}
