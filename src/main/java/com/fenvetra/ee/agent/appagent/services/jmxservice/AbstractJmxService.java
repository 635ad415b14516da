/*
 * Subclasses supply settings updates and metric collection; updateConfig and collect forward to
 * those abstract methods unchanged.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import java.util.Map;

/**
 * A part of the JMX service that collects metrics when asked and takes changed settings.
 */
public abstract class AbstractJmxService {

    public abstract void updateSettings(Map<String, String> settings);

    public abstract void collectMetrics();

    public void updateConfig(Map<String, String> settings) {
        updateSettings(settings);
    }

    public void collect() {
        collectMetrics();
    }
}
