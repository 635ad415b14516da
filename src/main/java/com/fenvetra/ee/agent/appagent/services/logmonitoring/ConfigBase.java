package com.fenvetra.ee.agent.appagent.services.logmonitoring;

/**
 * Marks the interfaces that hold the log monitoring's default settings.
 */
public interface ConfigBase {
}
