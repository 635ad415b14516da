package com.fenvetra.ee.agent.configuration;

import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * The agent's configuration as set up by {@link AgentConfiguration#init}: the logger the agent's shared
 * facilities report through.
 */
public class ConfigurationContext implements ConfigurationProvider {

    private final AgentLogger logger;

    ConfigurationContext(AgentLogger logger) {
        this.logger = logger;
    }

    public AgentLogger getLogger() {
        return logger;
    }
}
