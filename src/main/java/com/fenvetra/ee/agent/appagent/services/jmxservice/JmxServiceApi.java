/*
 * Gives a JMX service component two callbacks: one for each change of the service's properties,
 * and one at shutdown.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import java.util.Map;

/**
 * A component of the JMX service: it is told of each changed service property and stopped with the service.
 */
public interface JmxServiceApi {

    void propertiesChanged(Map<String, String> properties);

    void shutdown();
}
