/*
 * Transient operation result that reports whether an MBean action succeeded, along with a message;
 * both are fixed at construction.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;

public class MBeanOperationResult implements ITransientOperationResult {
    private boolean success;
    private String message;

    public MBeanOperationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

}
