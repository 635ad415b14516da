/*
 * A request context's record that can be purged for a given reason and is told when a run context
 * ends.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;

public interface RequestContextRecord
{
    void purge(CurrentRequestContext.PurgeReason reason);

    void onRunContextEnded(TransactionContext2 runContext);
}
