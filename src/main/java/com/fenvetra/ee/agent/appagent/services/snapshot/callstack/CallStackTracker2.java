/*
 * Contract for tracking transaction contexts as nodes, with active and paused flags, a depth
 * setting, a start, stop and reset lifecycle, and a copy method returning another tracker.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;

public interface CallStackTracker2 {
    void addNode(TransactionContext2 newNode);

    void removeNode(TransactionContext2 removeMe);

    void setActive(boolean active);

    boolean isActive();

    void setDepth(int newDepth);

    boolean containsNode(TransactionContext2 searchFor);

    void setPaused(boolean pause);

    boolean isPaused();

    void start();

    void stop();

    void reset();

    CallStackTracker2 copy();
}
