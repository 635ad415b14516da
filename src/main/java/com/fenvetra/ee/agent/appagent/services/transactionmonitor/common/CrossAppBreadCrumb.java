/*
 * Records who called this entry point from another application, over which exit point and with
 * which call type, plus a transaction id set later. The wrapper's target slot is reused to hold
 * the flags object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * The trace a call from another application leaves at this entry point: which application and tier called, over
 * which exit point, and the object the intercepted call returned.
 */
public class CrossAppBreadCrumb extends InvocationTargetWrapper {

    public enum CallType {
        SYNC, ASYNC
    }

    private final String applicationId;
    private final String targetName;
    private final TransactionExitPointType exitPointType;
    private final String displayName;
    private final String callerId;
    private final String sourceApplicationId;
    private final String componentId;
    private final CallType callType;
    /**
     * Volatile and set after construction, so it reads null until setTransactionId, and a write
     * from one thread is seen by others.
     */
    private volatile String transactionId;

    public CrossAppBreadCrumb(String applicationId, String targetName, TransactionExitPointType exitPointType,
                              String displayName, String callerId, String sourceApplicationId, String componentId,
                              CallType callType) {
        // The target starts null and is filled later through setFlags.
        super(null);
        this.applicationId = applicationId;
        this.targetName = targetName;
        this.exitPointType = exitPointType;
        this.displayName = displayName;
        this.callerId = callerId;
        this.sourceApplicationId = sourceApplicationId;
        this.componentId = componentId;
        this.callType = callType;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /** The flags the entry's begin returned, which the breadcrumb carries as its target. */
    public Object getFlags() {
        return getTarget();
    }

    public void setFlags(Object flags) {
        // Flags and target share one slot, so setFlags and setTarget overwrite each other.
        setTarget(flags);
    }

    @Override
    public String toString() {
        // Every field is printed, and any that is still null, such as an unset transaction id,
        // prints as null.
        return "CrossAppBreadCrumb[" + sourceApplicationId + "/" + callerId + " -> " + applicationId + "/" + componentId
                + " " + targetName + " (" + displayName + ", " + exitPointType + ", " + callType + ") tx=" + transactionId
                + " target=" + getTarget() + "]";
    }
}
