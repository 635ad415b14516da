/*
 * An agent task whose run only calls the manager's instrumentPending. The manager is fixed at
 * construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.util.javaspecific.AgentRunnable;

/** Once the refresh period is over, lets the manager drop its catch-all bindings. */
class ScheduledRefreshTask implements AgentRunnable
{
    private final JdbcInstrumentationManager manager;

    ScheduledRefreshTask(JdbcInstrumentationManager manager)
    {
        this.manager = manager;
    }

    public void run()
    {
        manager.instrumentPending();
    }
}
