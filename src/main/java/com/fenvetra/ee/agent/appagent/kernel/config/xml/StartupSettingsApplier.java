/*
 * Pushes the startup properties into the global AgentConfig.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.config.AgentConfig;

import java.util.Map;

/**
 * Applies the agent properties that come with the channel settings before the channel starts.
 */
class StartupSettingsApplier {

    void apply(Map<String, String> settings) {
        // Null and empty maps are skipped, so updateProperties is only called with at least one
        // entry.
        if (settings != null && !settings.isEmpty()) {
            AgentConfig.getInstance().updateProperties(settings);
        }
    }
}
