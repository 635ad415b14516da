package com.fenvetra.ee.agent.appagent.kernel.spi;

import java.util.Collection;

/**
 * The kernel part the configuration manager hands to its channel: once the agent has registered, the channel
 * starts the enabled services through it.
 */
public interface MBeanManager {

    void startServices(Collection<String> enabledServiceNames) throws StartException;
}
