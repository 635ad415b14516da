package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * A service that listens to the kernel's life cycle.
 */
public interface KernelListener extends AgentService {
}
