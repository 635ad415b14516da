/*
 * A scheduled runnable that clears StackDumpScheduler's static suppression flag, so stack dumps
 * can go through again until something sets the flag once more.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.javaspecific.AgentRunnable;

/** Opens the next window of stack dumps: dumps suppressed for the last window are allowed again. */
class StackDumpTask implements AgentRunnable {
    final StackDumpScheduler owner;

    StackDumpTask(final StackDumpScheduler owner) {
        this.owner = owner;
    }

    public void run() {
        // The flag is static, so this reopens dumps for every user of the scheduler.
        StackDumpScheduler.setSuppressed(false);
    }
}
