package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.Map;

/** What a monitor registers with the controller for one entity: its key, name, summary and details. */
public class AgentConfig {

    private final String key;
    private final String name;
    private final String summary;
    private final Map<String, String> properties;

    public AgentConfig(String key, String name, String summary, Map<String, String> properties) {
        this.key = key;
        this.name = name;
        this.summary = summary;
        this.properties = properties;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getSummary() {
        return summary;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
