/*
 * Static helpers the configuration manager starts from: the agent name comes from the manager, the
 * account key and any file override come from system properties, and each service gets a first
 * timestamp.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel3;
import com.fenvetra.ee.util.SystemProperties;

import java.io.File;
import java.util.Map;

/**
 * Reads the settings the configuration manager starts from: the agent's name, its account key and which
 * configuration file to use.
 */
class NamedExitCallCollector {

    static String getAppAgentName(AgentConfigManager manager) {
        return manager.getAgentName();
    }

    static String getAccountKey(AgentConfigManager manager) {
        return SystemProperties.getProperty(AgentConfigManager.ACCOUNT_KEY_NAME);
    }

    /**
     * @return the file a system property names, else the configuration file of the configuration folder
     */
    static File getConfigFile(AgentConfigManager manager) {
        String override = SystemProperties.getProperty(AgentConfigManager.CONFIG_FILE_KEY);
        // An empty value counts as unset and falls back to the default file; a relative override
        // path resolves against the JVM's working directory, as java.io.File does.
        if (override != null && override.length() > 0) {
            return new File(override);
        }
        return new File(manager.getConfigDir(), AgentKernel3.configFileName);
    }

    static void initTimestamp(Map<String, Long> timestamps, String serviceName) {
        // Stores the current wall-clock time in milliseconds under the service's name, replacing
        // any earlier entry for that name.
        timestamps.put(serviceName, System.currentTimeMillis());
    }
}
