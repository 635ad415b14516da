package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

/**
 * A service that can be switched off and on while the agent runs.
 */
public interface HotSwappable {

    void hotDisable();

    void hotEnable();
}
