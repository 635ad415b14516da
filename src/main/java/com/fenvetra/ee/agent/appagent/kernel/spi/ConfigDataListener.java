package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * A listener for the configuration data the controller sends for one service.
 */
public interface ConfigDataListener extends ConfigPropertyListener {
}
