/*
 * Combines starting services and switching them at run time with access to the started services
 * and the metric context.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import java.util.Map;

/**
 * Starts the services and keeps the started ones by name, in the order they started.
 */
public interface ILifeCycleManager extends MBeanManager, LifeCycleManager {

    /**
     * Keyed by service name, in the order the services started.
     */
    Map<String, AgentService> getServices();

    /**
     * Call after the last service has started, so each service gets allServicesStarted.
     */
    void notifyAllServicesStarted();

    /** Stops the started services and runs the kernel's shutdown callbacks. */
    void stopServices();

    /**
     * @return the kernel's metric side, whose factory holds the aggregators of the agent's metrics
     */
    com.fenvetra.ee.agent.appagent.kernel.AgentContext getMetricService();
}
