package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * The iteration of one result set: the exit call it came from, the rows read and the time spent reading them.
 */
class CallRecord
{
    private final String detail;
    private final String componentId;
    private SnapshotExitCall exitCall;
    private long startTime = AgentIdentity.currentTime();
    private int iterationTime;
    private int rowCount;
    private boolean reported;

    CallRecord(String detail, String componentId, SnapshotExitCall exitCall)
    {
        this.detail = detail;
        this.componentId = componentId;
        this.exitCall = exitCall;
    }

    String getDetail()
    {
        return detail;
    }

    String getComponentId()
    {
        return componentId;
    }

    void setExitCall(SnapshotExitCall exitCall)
    {
        this.exitCall = exitCall;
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
}
