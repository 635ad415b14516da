package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionKey2;

/** An outgoing call of a transaction, which resolves the backend it goes to. */
public interface ExitCall {

    /** Whether the call is to be tracked. */
    boolean isEnabled();

    /** The key of the backend the call goes to, or null when it cannot be resolved. */
    TransactionKey2 resolveKey();
}
