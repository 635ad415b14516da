/*
 * Holds the logger fixed at construction and the -javaagent argument string, which stays null
 * until setAgentProperties is called.
 */
package com.fenvetra.ee.agent.configuration;

import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * The agent's configuration as set up by {@link AgentConfiguration#init}: the logger the agent's shared
 * facilities report through, and the {@code -javaagent} arguments the kernel starts with.
 */
public class ConfigurationContext implements ConfigurationProvider {

    private final AgentLogger logger;
    /**
     * Volatile because it is set after construction and may be read from another thread.
     */
    private volatile String agentProperties;

    ConfigurationContext(AgentLogger logger) {
        this.logger = logger;
    }

    public AgentLogger getLogger() {
        return logger;
    }

    /** The {@code -javaagent} arguments the agent was started with. */
    public String getAgentProperties() {
        return agentProperties;
    }

    public void setAgentProperties(String agentProperties) {
        this.agentProperties = agentProperties;
    }
}
