/*
 * Declares one step with no arguments and no result, so whatever it gathers must be reported from
 * inside collect.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

/**
 * A collector the JMX service runs on each collection period.
 */
public interface JmxCollector {

    void collect();
}
