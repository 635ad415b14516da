/*
 * Single-method callback that receives a discovery result; what is done with it is left to each
 * implementation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DiscoveryResult;

/** Takes what the controller's transaction discovery answered about the exit calls. */
public interface ExitCallListener {

    void handleDiscovery(DiscoveryResult discoveryResult);
}
