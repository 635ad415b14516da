/*
 * Parameters for invoking an operation on an MBean: the object name, the operation name, and
 * string arrays of parameter types and parameter values.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;

public class MBeanExecuteOperation implements ITransientOperationParameters {
    private String objectName;
    private String operationName;
    private String[] parameterTypes;
    private String[] parameterValues;

    public String getObjectName() {
        return objectName;
    }

    public String getOperationName() {
        return operationName;
    }

    public String[] getParameterTypes() {
        return parameterTypes;
    }

    public String[] getParameterValues() {
        return parameterValues;
    }

    /**
     * Joins object name and operation with a dot, so "a:type=B" and "reset" give "a:type=B.reset";
     * a null part prints as "null".
     */
    @Override
    public String toString() {
        return objectName + "." + operationName;
    }
}
