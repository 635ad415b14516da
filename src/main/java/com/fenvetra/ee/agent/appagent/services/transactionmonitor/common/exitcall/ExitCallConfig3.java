/*
 * A thin adapter: apply passes the discovery result straight to the inherited handleDiscovery,
 * which works with the registry given to the superclass constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DiscoveryResult;

/** Applies the controller's discovery answers to the exit call registry of a business transaction registry. */
public class ExitCallConfig3 extends ExitCallRegistryListener {

    public ExitCallConfig3(ExitCallRegistry registry) {
        super(registry);
    }

    public void apply(DiscoveryResult result) {
        handleDiscovery(result);
    }
}
