/*
 * The handle a Scheduler returns, used to cancel a task, wait on it, or switch its runs on and
 * off.
 */
package com.fenvetra.ee.util.spi;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/** A task handed to a {@link Scheduler}. */
public interface ScheduledTask {

    /**
     * The flag says whether a run already in progress may be interrupted.
     */
    boolean cancel(boolean mayInterruptIfRunning);

    /**
     * Cancels the task and waits up to the timeout for a run in progress to end.
     *
     * @return true when no run is in progress any more
     */
    boolean cancel(long timeoutMillis);

    boolean isDone();

    /** Waits up to the timeout for the (one-off) task to end and returns its result. */
    Object get(long timeoutMillis) throws InterruptedException, ExecutionException, TimeoutException;

    /** A disabled task stays scheduled but skips its runs. */
    void setEnabled(boolean enabled);

    /**
     * Alias of setEnabled, so both names change one state.
     */
    default void setActive(boolean active) {
        setEnabled(active);
    }
}
