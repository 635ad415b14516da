/*
 * Extends the kernel service context with the kernel, a scheduler and the kernel's metric context.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.util.spi.Scheduler;

/**
 * The service context as the services that schedule their own work read it.
 */
public interface AgentContext extends KernelServiceContext {

    /**
     * Redeclared without a body, so implementers of this interface must supply it rather than
     * inherit ServiceContext2's default, which returns getKernel.
     */
    IKernel getEnvironment();

    Scheduler getScheduler();

    /**
     * @return the kernel's metric side
     */
    com.fenvetra.ee.agent.appagent.kernel.AgentContext getKernelContext();
}
