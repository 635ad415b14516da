/*
 * Holds the agent's startup argument string, which stays null until setAgentArgs is called.
 */
package com.fenvetra.ee.agent.appagent.kernel;

/**
 * What the entry point knows when it starts the agent: the arguments given after the agent jar.
 */
public class AgentInitContext {

    private String agentArgs;

    public String getAgentArgs() {
        return agentArgs;
    }

    public void setAgentArgs(String agentArgs) {
        this.agentArgs = agentArgs;
    }
}
