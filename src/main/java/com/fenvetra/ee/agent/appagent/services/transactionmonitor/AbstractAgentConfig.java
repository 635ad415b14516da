/*
 * Abstract base that implements AgentConfig and adds no members of its own.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.AgentConfig;

public abstract class AbstractAgentConfig implements AgentConfig
{


}
