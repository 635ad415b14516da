package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

/**
 * Marks what observes a JMX attribute metric.
 */
public interface ConfigGate {
}
