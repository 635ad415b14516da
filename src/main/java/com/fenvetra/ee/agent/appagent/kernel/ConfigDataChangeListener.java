package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigDataListener;

/**
 * A listener a monitor service registers, under a service name, for the configuration data the controller sends.
 */
public interface ConfigDataChangeListener extends ConfigDataListener {
}
