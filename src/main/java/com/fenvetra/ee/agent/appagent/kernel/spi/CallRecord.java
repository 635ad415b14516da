/*
 * Adds the agent's starting enabled state to the service registry.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * The services read from the agent's configuration at start, and whether the agent starts enabled.
 */
public interface CallRecord extends ServiceDescriptorRegistry {

    /**
     * True when the agent starts enabled.
     */
    boolean getState();
}
