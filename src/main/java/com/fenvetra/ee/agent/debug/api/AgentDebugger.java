/*
 * Implementations get no hook but init, so whatever they need must come from the kernel passed
 * there.
 */
package com.fenvetra.ee.agent.debug.api;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;

/**
 * A debugger plugged into the agent by class name; it is given the kernel once at start.
 */
public interface AgentDebugger {

    void init(IAgentKernel kernel);
}
