/*
 * Contract with one operation, resetting only the calling thread's state.
 */
package com.fenvetra.ee.agent.util;

/** Per-thread state that can be dropped for the calling thread. */
public interface ThreadLocalHolder {

    void reset();
}
