/*
 * Supplies SocketNpmInterceptor's record step by passing the socket owner and transaction name to
 * onRequest.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/**
 * Records the connection of a socket read as a request received.
 */
public class SocketInputStreamNpmInterceptor extends SocketNpmInterceptor {

    @Override
    void record(SocketTracker tracker, Object socketOwner, String transactionName) {
        tracker.onRequest(socketOwner, transactionName);
    }
}
