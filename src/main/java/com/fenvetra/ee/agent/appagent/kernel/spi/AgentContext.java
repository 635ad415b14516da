package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.util.spi.Scheduler;

/**
 * The service context as the services that schedule their own work read it.
 */
public interface AgentContext extends ServiceContext2 {

    IKernel getEnvironment();

    Scheduler getScheduler();
}
