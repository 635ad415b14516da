package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * A listener the configuration channel keeps by property name.
 */
public interface ConfigPropertyListener {
}
