/*
 * Holds one eagerly built shared instance; isInPreMain asks AgentEntryPoint on every call, so its
 * answer follows that class's current flag rather than a value fixed at creation.
 */
package com.fenvetra.ee.agent.appagent.kernel.boot;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;

/**
 * The boot context of the agent started with -javaagent.
 */
public class JavaAgentBootExtension implements BootContext {

    private static final JavaAgentBootExtension instance = new JavaAgentBootExtension();

    public static BootContext getInstance() {
        return instance;
    }

    public boolean isInPreMain() {
        return AgentEntryPoint.isInPremain();
    }
}
