/*
 * Clears the record's exit calls, then purges the origin with the same reason, unless the origin
 * is null or is the record itself.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/** Drops a record: the context it came from, if any, purges its own state for the same reason. */
class RecordPurger {

    void purge(TransactionRecordImpl record, RequestContextRecord origin, CurrentRequestContext.PurgeReason reason) {
        record.clearExitCalls();
        if (origin != null && origin != record) {
            origin.purge(reason);
        }
    }
}
