/*
 * Gives access to a single ConnectionBuffer. Implementations decide what it holds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/** Where the network monitoring finds the connections recorded since the last report. */
public interface ConnectionProvider {
    ConnectionBuffer getBuffer();
}
