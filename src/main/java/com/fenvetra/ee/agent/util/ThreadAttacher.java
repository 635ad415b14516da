/*
 * Resets every given holder, but only when called on the thread it is given; otherwise it logs at
 * debug level and leaves all state alone.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Ties per-thread state to a worker thread's life: when the calling thread is that thread, its holders
 * start afresh, so no state of an earlier task run on it leaks into the next.
 */
public final class ThreadAttacher {

    private ThreadAttacher() {
    }

    public static void attach(Thread thread, Logger logger, ThreadLocalHolder[] holders) {
        // reset acts on the calling thread's state, so running it on behalf of another thread
        // would wipe the caller's own state.
        if (thread != Thread.currentThread()) {
            if (logger.isDebugEnabled()) {
                logger.debug("per-thread state of " + thread.getName() + " is reset only by that thread");
            }
            return;
        }
        for (ThreadLocalHolder holder : holders) {
            holder.reset();
        }
    }
}
