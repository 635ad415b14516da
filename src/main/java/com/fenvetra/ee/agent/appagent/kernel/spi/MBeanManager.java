/*
 * Single-call contract to start services by name.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import java.util.Collection;

/**
 * The kernel part the configuration manager hands to its channel: the kernel starts the enabled services through it
 * before the channel registers.
 */
public interface MBeanManager {

    /**
     * Takes only the enabled names; a failed start is reported through StartException.
     */
    void startServices(Collection<String> enabledServiceNames) throws StartException;
}
