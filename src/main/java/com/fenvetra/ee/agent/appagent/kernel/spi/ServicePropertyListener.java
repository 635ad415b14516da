/*
 * Callback for changes to one named service's properties, given the key and its new value, plus a
 * hook to register with a config manager.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Told when a property of a service changes in the agent's configuration file.
 */
public interface ServicePropertyListener {

    void servicePropertyChanged(String serviceName, String key, String value);

    /**
     * Registers this listener for its properties; a listener its owner registers registers nothing itself.
     */
    default void registerConfigListener(IConfigManager configManager) {
    }
}
