package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

/**
 * One operation of the controller on a monitored object: what it asks for, from when and for how long.
 */
public class OperationRequest {

    private final long objectId;
    private final long startTime;
    private final long duration;
    private final OperationInfo.OperationType type;
    private final long id;

    public OperationRequest(long objectId, long startTime, long duration, OperationInfo.OperationType type, long id) {
        this.objectId = objectId;
        this.startTime = startTime;
        this.duration = duration;
        this.type = type;
        this.id = id;
    }

    public long getObjectId() {
        return objectId;
    }

    public OperationInfo.OperationType getType() {
        return type;
    }

    /** The id of the controller's operation, -1 where the agent asked for it itself. */
    public long getId() {
        return id;
    }

    public boolean isExpired(long now) {
        return now >= startTime + duration;
    }
}
