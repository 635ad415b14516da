/*
 * Holds the state of one result-set iteration. Name and detail fall back to the exit call's
 * component and detail string when unset, and getDescription joins them. The counters only grow
 * until reset, which CallRecordPool calls on release.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * The iteration of one result set: the call it came from (by name and detail, or by its exit call), the rows read
 * and the time spent reading them; once the iteration took long enough, the exit call that reports it takes the
 * place of the first, and the final rows and time when the iteration ends. The records are pooled by {@link CallRecordPool} and cleared when they go back to it.
 */
class CallRecord
{
    private String name;
    private String detail;
    private SnapshotExitCall exitCall;
    private SnapshotExitCall statsCall;
    /**
     * Set when a fresh record is built; a pooled record keeps its old value until
     * CallRecordPool.obtain stamps it again, which is why reset leaves it alone.
     */
    private long startTime = AgentIdentity.currentTime();
    private int iterationTime;
    private int rowCount;
    private boolean reported;

    CallRecord()
    {
    }

    void setName(String name)
    {
        this.name = name;
    }

    /** The name the call was tracked under, else the component the exit call went to. */
    String getComponentId()
    {
        // A set name wins even if the exit call names another component; when both are null the
        // result is null.
        return name == null && exitCall != null ? exitCall.getToComponentId() : name;
    }

    void setDetail(String detail)
    {
        this.detail = detail;
    }

    /** The detail the call was tracked with, else the detail of its exit call. */
    String getDetail()
    {
        return detail == null && exitCall != null ? exitCall.getDetailString() : detail;
    }

    String getDescription()
    {
        // For example, component "orders-db" and detail "SELECT 1" give "orders-db: SELECT 1";
        // with no component only the detail is returned, and that may be null too.
        String componentId = getComponentId();
        return componentId == null ? getDetail() : componentId + ": " + getDetail();
    }

    SnapshotExitCall getExitCall()
    {
        return exitCall;
    }

    void setExitCall(SnapshotExitCall exitCall)
    {
        this.exitCall = exitCall;
    }

    /** The exit call that reports the iteration in the snapshot; it takes the final rows and time when it ends. */
    SnapshotExitCall getStatsCall()
    {
        return statsCall;
    }

    void setStatsCall(SnapshotExitCall statsCall)
    {
        this.statsCall = statsCall;
    }

    long getStartTime()
    {
        return startTime;
    }

    void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    int getIterationTime()
    {
        return iterationTime;
    }

    void addIterationTime(int time)
    {
        // Adds to the running total rather than replacing it.
        iterationTime += time;
    }

    int getRowCount()
    {
        return rowCount;
    }

    void incrementRowCount()
    {
        rowCount++;
    }

    boolean isReported()
    {
        return reported;
    }

    void setReported(boolean reported)
    {
        this.reported = reported;
    }

    /** Clears the record for its next use; the pool sets its start time when it hands it out again. */
    void reset()
    {
        // Every field except startTime goes back to its initial value.
        name = null;
        detail = null;
        exitCall = null;
        statsCall = null;
        iterationTime = 0;
        rowCount = 0;
        reported = false;
    }
}
