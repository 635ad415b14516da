/*
 * Only a holder for the Type enum; the private constructor keeps it from ever being instantiated.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

/**
 * Kinds of the configurations that register monitored objects.
 */
public final class ConfigurationInfo {

    public enum Type {
        // A custom memory structure (a cache) named by the controller's configuration
        MEMORY_STRUCTURE
    }

    private ConfigurationInfo() {
    }
}
