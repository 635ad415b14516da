/*
 * Passes true to SocketIoInterceptor, so calls are counted as reads. The byte count is the
 * returned number.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/**
 * Counts the scattering reads of a socket channel: the bytes are the count the method returns.
 */
public class SocketChannelReadInterceptor extends SocketIoInterceptor {

    public SocketChannelReadInterceptor() {
        super(true);
    }
}
