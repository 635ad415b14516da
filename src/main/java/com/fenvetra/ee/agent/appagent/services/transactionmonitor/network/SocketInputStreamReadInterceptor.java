/*
 * Passes true to SocketIoInterceptor, so reads are timed and counted by the number returned.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/**
 * Counts the read methods of a socket input stream and the read of a socket channel into one buffer: the bytes are the count the method returns.
 */
public class SocketInputStreamReadInterceptor extends SocketIoInterceptor {

    public SocketInputStreamReadInterceptor() {
        super(true);
    }
}
