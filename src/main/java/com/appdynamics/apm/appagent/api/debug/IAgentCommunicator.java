package com.appdynamics.apm.appagent.api.debug;

/**
 * A channel between the agent and an in-process debugger.
 */
public interface IAgentCommunicator {
}
