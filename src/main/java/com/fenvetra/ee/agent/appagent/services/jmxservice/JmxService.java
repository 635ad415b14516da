package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;

/**
 * The JMX service as the kernel looks it up among the agent's services.
 */
public abstract class JmxService implements AgentService {
}
