/*
 * Implemented by request contexts so that network code can read their ConnectionInfo.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/** A request context that knows the connection it arrived on. */
public interface HttpRequestInfo {
    ConnectionInfo getConnectionInfo();
}
