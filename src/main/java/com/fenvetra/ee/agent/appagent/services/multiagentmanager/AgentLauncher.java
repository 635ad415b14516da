package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

/**
 * Marks the classes that start agent clones inside the host JVM.
 */
public interface AgentLauncher {
}
