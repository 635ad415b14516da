/*
 * Adds to a transient operation the exception message and the long id of the node; both are set
 * through setters and have no getters here.
 */
package com.fenvetra.ee.events;

/**
 * The result of a transient operation, reported to the controller for the node that ran it.
 */
public class TransientEventData extends TransientOperation {
    private String exceptionMessage;
    private long nodeId;

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }
}
