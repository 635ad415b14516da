/*
 * A free list of CallRecords. obtain reuses a released record, stamping its start time, or builds
 * a new one; release clears a record and keeps it for reuse.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.util.AgentIdentity;

import java.util.ArrayDeque;

/**
 * The records of one thread's result sets that were given back, handed out again before new ones are made.
 */
class CallRecordPool
{
    /**
     * ArrayDeque is not synchronized, so a pool must be used by one thread only.
     */
    private final ArrayDeque<CallRecord> free = new ArrayDeque<CallRecord>();

    CallRecord obtain()
    {
        CallRecord record = free.poll();
        if (record == null) {
            return new CallRecord();
        }
        record.setStartTime(AgentIdentity.currentTime());
        return record;
    }

    void release(CallRecord record)
    {
        record.reset();
        // push and poll work at the same end, so the record released last is handed out first.
        free.push(record);
    }
}
