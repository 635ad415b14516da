/*
 * Wraps a single-permit semaphore. acquire keeps waiting through interrupts and so always returns
 * true. tryAcquire returns false when the timeout passes first. release hands the permit back, and
 * a semaphore does not require the releasing thread to be the one that acquired.
 */
package com.fenvetra.ee.util.javaspecific;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** Lets one sampler at a time take a thread's stack. */
public class SampleLock {

    private final Semaphore permit = new Semaphore(1);

    /** Waits for the lock, uninterruptibly; true once held. */
    public boolean acquire() {
        permit.acquireUninterruptibly();
        return true;
    }

    public boolean tryAcquire(long timeout, TimeUnit unit) throws InterruptedException {
        return permit.tryAcquire(timeout, unit);
    }

    public void release() {
        permit.release();
    }
}
