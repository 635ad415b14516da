package com.fenvetra.ee.agent.configuration;

/**
 * A source of the agent's settings that bounded caches are created with.
 */
public interface ConfigurationProvider {
}
