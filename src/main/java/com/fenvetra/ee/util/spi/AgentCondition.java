/*
 * Waiting and waking on an AgentLock condition, behind an interface.
 */
package com.fenvetra.ee.util.spi;

/** A condition of an {@link AgentLock}, waited on while holding the lock. */
public interface AgentCondition {

    void await() throws InterruptedException;

    void signal();
}
