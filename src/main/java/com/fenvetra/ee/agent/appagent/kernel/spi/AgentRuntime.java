/*
 * Static holder for the loaded agent: subclasses set the protected field, and callers read it
 * through getInstance.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.AgentContract;

/**
 * Holds the agent the bootstrap loaded for the agent type.
 */
public abstract class AgentRuntime {

    /**
     * Null until a subclass assigns it, so getInstance returns null before then.
     */
    protected static AgentContract agent;

    public static AgentContract getInstance() {
        return agent;
    }
}
