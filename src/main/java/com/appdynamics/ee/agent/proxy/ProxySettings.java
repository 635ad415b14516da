/*
 * Passes the settings map straight to ZmqProxyAgent.initialize and lets its ConfigurationException
 * propagate to the caller.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigurationException;

import java.util.Map;

/**
 * Applies the proxy service's settings: opens the proxy's sockets with them.
 */
final class ProxySettings {
    private ProxySettings() {
    }

    static void initialize(Map<String, String> settings) throws ConfigurationException {
        ZmqProxyAgent.initialize(settings);
    }
}
