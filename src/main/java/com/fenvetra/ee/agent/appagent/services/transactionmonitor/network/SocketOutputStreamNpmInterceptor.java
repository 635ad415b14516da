/*
 * Supplies SocketNpmInterceptor's record step by passing the socket owner and transaction name to
 * onConnect.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/**
 * Records the connection of a socket write as a connection made.
 */
public class SocketOutputStreamNpmInterceptor extends SocketNpmInterceptor {

    @Override
    void record(SocketTracker tracker, Object socketOwner, String transactionName) {
        tracker.onConnect(socketOwner, transactionName);
    }
}
