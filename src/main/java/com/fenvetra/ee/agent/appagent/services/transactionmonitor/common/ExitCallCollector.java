/*
 * Plain mutable holder that passes a correlated transaction's run state, record and custom
 * activity to the thread that continues it; none of its methods are synchronized.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;

/**
 * What a correlated transaction leaves behind for the thread that continues it: its run state, its record and the
 * custom activity that correlated it.
 */
public class ExitCallCollector {

    private TransactionContext2 runtimeState;
    private TransactionRecord session;
    private Object customActivity;

    public TransactionContext2 getRuntimeState() {
        return runtimeState;
    }

    public void setRuntimeState(TransactionContext2 runtimeState) {
        this.runtimeState = runtimeState;
    }

    public TransactionRecord getSession() {
        return session;
    }

    public void setSession(TransactionRecord session) {
        this.session = session;
    }

    public void setCustomActivity(Object customActivity) {
        this.customActivity = customActivity;
    }

    /**
     * All three references are dropped together, so a reused collector carries nothing over from
     * the earlier transaction.
     */
    public void release() {
        runtimeState = null;
        session = null;
        customActivity = null;
    }
}
