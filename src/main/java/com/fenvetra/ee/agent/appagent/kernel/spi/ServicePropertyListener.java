package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Told when a property of a service changes in the agent's configuration file.
 */
public interface ServicePropertyListener {

    void servicePropertyChanged(String serviceName, String key, String value);
}
