/*
 * Immutable description of one requested operation. Its window, startTime plus duration in the
 * units of System.currentTimeMillis, decides when it expires.
 */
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
    private final String loggerName;
    private final com.fenvetra.util.org.apache.log4j.Level level;
    private final long delay;

    public OperationRequest(long objectId, long startTime, long duration, OperationInfo.OperationType type, long id) {
        // The public form leaves the logger name and level null and the delay at 0.
        this(objectId, startTime, duration, type, id, null, null, 0L);
    }

    private OperationRequest(long objectId, long startTime, long duration, OperationInfo.OperationType type, long id,
                             String loggerName, com.fenvetra.util.org.apache.log4j.Level level, long delay) {
        this.objectId = objectId;
        this.startTime = startTime;
        this.duration = duration;
        this.type = type;
        this.id = id;
        this.loggerName = loggerName;
        this.level = level;
        this.delay = delay;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDelay() {
        return delay;
    }

    public String getLoggerName() {
        return loggerName;
    }

    public com.fenvetra.util.org.apache.log4j.Level getLevel() {
        return level;
    }

    /** Whether the operation's time is over. */
    public boolean isCompleted() {
        return isExpired(System.currentTimeMillis());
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
        // Expired from the end instant on. With start 1000 and duration 500, a now of 1499 gives
        // false and 1500 gives true, and a duration of 0 expires at once.
        return now >= startTime + duration;
    }
}
