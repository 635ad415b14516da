package com.fenvetra.ee.util.spi;

/** A task handed to a {@link Scheduler}. */
public interface ScheduledTask {

    boolean cancel(boolean mayInterruptIfRunning);
}
