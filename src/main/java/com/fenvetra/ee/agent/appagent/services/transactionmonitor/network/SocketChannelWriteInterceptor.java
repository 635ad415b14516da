/*
 * Passes false to SocketIoInterceptor, so calls are counted as writes. The byte count is the
 * returned number.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/**
 * Counts the gathering writes of a socket channel: the bytes are the count the method returns.
 */
public class SocketChannelWriteInterceptor extends SocketIoInterceptor {

    public SocketChannelWriteInterceptor() {
        super(false);
    }
}
