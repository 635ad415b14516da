package com.fenvetra.ee.agent.debug.api;

import com.appdynamics.apm.appagent.api.debug.IAgentCommunicator;

/**
 * The communicator the kernel creates when no other one was set.
 */
public class AgentCommunicator implements IAgentCommunicator {
}
