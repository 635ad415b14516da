/*
 * The host starts a clone's driver with its node name, configuration and home folder, and later
 * stops it.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

/**
 * The main class of an application driver run beside an agent clone.
 */
public interface AgentLifecycle {

    void start(String nodeName, AgentConfig agentConfig, String agentHomeDir);

    void stop();
}
