/*
 * Schedules one check per record on the shared record scheduler, to run once after timeoutMs. A
 * record that is recorded by then is left alone.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.util.spi.AgentTimeUnit;

/**
 * Watches the records that wait for another thread to continue them: a record still not recorded when its time is
 * up is taken from the context that holds it and purged.
 */
class RecordTracker {

    void track(final TransactionRecordImpl record, final TransactionContext origin, long timeoutMs) {
        TransactionRecordImpl.scheduler().schedule(new Runnable() {
            public void run() {
                if (record.isRecorded()) {
                    return;
                }
                // The context's session is cleared only while it still points at this record, so a
                // context that already holds a newer session keeps it. The purge runs either way.
                if (origin != null && origin.getSession() == record) {
                    origin.setSession(null);
                }
                record.purge(CurrentRequestContext.PurgeReason.TIMEOUT);
            }
        }, timeoutMs, AgentTimeUnit.MILLISECONDS);
    }
}
