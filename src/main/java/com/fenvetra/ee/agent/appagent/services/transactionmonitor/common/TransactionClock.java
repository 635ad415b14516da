/*
 * Wraps a ThreadTimer that is created for the constructing thread at the agent's current time,
 * linked to that thread's transaction record, and switched on at once. prepare and finish both
 * switch it off. The response time is held apart in a volatile int that starts at -1 until record
 * sets it, so other threads can read it without locking. The expected order is construct on the
 * transaction's thread, prepare, record, finish.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadTimer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.util.AgentIdentity;

import java.util.List;

/**
 * The clock of one transaction on the thread that started it: the time the clock is paused is kept apart so that
 * it can be taken off the response time, which is recorded when the transaction ends.
 */
public class TransactionClock {

    private final ThreadTimer timer;
    /**
     * -1 means nothing has been recorded yet; volatile so a reader on another thread sees the
     * value record stored.
     */
    private volatile int responseTime = -1;

    public TransactionClock(AgentContext agentContext, BusinessTransaction2 businessTransaction,
                            TransactionContext context, List<CallerChainEntry> callerChain) {
        // The timer is bound to Thread.currentThread(), so the clock must be built on the thread
        // that runs the transaction. A null agent context gives the timer no record.
        this.timer = new ThreadTimer(Thread.currentThread(), AgentIdentity.currentTime(),
                agentContext == null ? null : agentContext.getTransactionRecord());
        this.timer.setActive(true);
    }

    public ThreadTimer getThreadTimer() {
        return timer;
    }

    /** Stops the clock before the response time is taken. */
    public void prepare() {
        timer.setActive(false);
    }

    public void record(int responseTime) {
        this.responseTime = responseTime;
    }

    /** The response time recorded at the end, or -1 while the transaction runs. */
    public int getResponseTime() {
        return responseTime;
    }

    /** Stops the clock for good once the transaction is over. */
    public void finish() {
        timer.setActive(false);
    }
}
