package com.fenvetra.ee.agent.appagent.kernel.spi;

import java.util.Map;

/**
 * Starts the services and keeps the started ones by name, in the order they started.
 */
public interface ILifeCycleManager extends MBeanManager {

    Map<String, AgentService> getServices();

    void notifyAllServicesStarted();
}
