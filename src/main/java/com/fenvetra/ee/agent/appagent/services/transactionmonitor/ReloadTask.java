/*
 * A runnable that calls reload on the RequestContext it was built with, every time it runs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.javaspecific.AgentRunnable;

/** Applies the configuration of the request context again, on a scheduler thread. */
class ReloadTask implements AgentRunnable {

    private final RequestContext owner;

    ReloadTask(RequestContext owner) {
        this.owner = owner;
    }

    public void run() {
        // Exceptions thrown by reload are not caught here, so they reach whatever runs the task.
        owner.reload();
    }
}
