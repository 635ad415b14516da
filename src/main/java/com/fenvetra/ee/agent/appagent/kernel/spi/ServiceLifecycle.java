package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * A service whose start and stop the kernel drives.
 */
public interface ServiceLifecycle extends AgentService {
}
