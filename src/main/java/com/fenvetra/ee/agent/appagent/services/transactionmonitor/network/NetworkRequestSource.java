/*
 * Single factory method that builds a NetworkRequestInfo for the implementing request.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/** A served request that can describe itself for the network monitoring. */
public interface NetworkRequestSource {

    NetworkRequestInfo createNetworkRequest();
}
