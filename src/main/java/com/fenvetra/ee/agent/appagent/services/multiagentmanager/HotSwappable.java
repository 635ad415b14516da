package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;

/**
 * A service the kernel starts that can be switched off and on while the agent runs.
 */
public interface HotSwappable extends AgentService {
}
