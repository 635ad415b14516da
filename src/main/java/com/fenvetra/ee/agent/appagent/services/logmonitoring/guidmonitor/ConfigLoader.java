/*
 * Declares one call, which takes the path of the settings file.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

/**
 * Reads the GUID monitor's settings from a configuration file.
 */
public interface ConfigLoader {

    void loadConfigFromPath(String configPath);
}
