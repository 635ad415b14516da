/*
 * Adapts a ReentrantLock: the holding thread may lock again and must unlock as often as it locked,
 * and an unlock from any other thread throws IllegalMonitorStateException.
 */
package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.AgentCondition;
import com.fenvetra.ee.util.spi.AgentLock;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/** An {@link AgentLock} on a {@link ReentrantLock}. */
public class ReentrantAgentLock implements AgentLock {

    private final ReentrantLock lock = new ReentrantLock();

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    public AgentCondition newCondition() {
        // Each call makes a new Condition of the same lock, and await and signal need that lock
        // held.
        final Condition condition = lock.newCondition();
        return new AgentCondition() {
            public void await() throws InterruptedException {
                condition.await();
            }

            public void signal() {
                condition.signal();
            }
        };
    }
}
