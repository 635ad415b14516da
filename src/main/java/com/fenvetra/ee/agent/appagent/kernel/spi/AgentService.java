/*
 * Defines the life cycle of a kernel service.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;

/**
 * A service the kernel starts: it is given its context and configuration, then started, and told when every
 * service has started. It can be switched off and on while the agent runs.
 */
public interface AgentService {

    String getName();

    /**
     * First in the order: context, then configure, then start, then allServicesStarted.
     */
    void setServiceContext(ServiceContext2 serviceContext);

    /**
     * A ConfigurationException reports that this service's configuration could not be applied.
     */
    void configure(ConfigData configData) throws ConfigurationException;

    void start() throws StartException;

    void allServicesStarted();

    void stop() throws StopException;

    /**
     * hotDisable and hotEnable switch the service while it stays started, unlike stop.
     */
    void hotDisable();

    void hotEnable();
}
