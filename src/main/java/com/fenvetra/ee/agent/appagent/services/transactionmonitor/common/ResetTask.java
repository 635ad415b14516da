/*
 * A scheduler task that clears the request counter it was given each time it runs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.javaspecific.AgentRunnable;

/** Frees every slot of a request counter; run once a minute. */
class ResetTask implements AgentRunnable {

    private final RequestCounter counter;

    ResetTask(RequestCounter counter) {
        this.counter = counter;
    }

    public void run() {
        counter.clear();
    }
}
