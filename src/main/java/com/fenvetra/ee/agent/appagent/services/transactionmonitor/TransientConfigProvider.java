/*
 * Holds the discovery configuration of a running transient operation. The field is volatile, so a
 * configuration set on one thread is seen by other threads on their next read, and it is null
 * until first set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTDiscoveryConfig;

/** The business transaction discovery settings a transient operation of the controller set, while it runs. */
public class TransientConfigProvider {

    private volatile TransientBTDiscoveryConfig discoveryConfig;

    public TransientBTDiscoveryConfig getDiscoveryConfig() {
        return discoveryConfig;
    }

    public void setDiscoveryConfig(TransientBTDiscoveryConfig discoveryConfig) {
        this.discoveryConfig = discoveryConfig;
    }
}
