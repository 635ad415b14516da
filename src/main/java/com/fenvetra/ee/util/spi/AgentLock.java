/*
 * Lock abstraction; each lock call needs a matching unlock, and conditions come from newCondition.
 */
package com.fenvetra.ee.util.spi;

/** A mutual-exclusion lock with conditions. */
public interface AgentLock {

    void lock();

    void unlock();

    AgentCondition newCondition();
}
