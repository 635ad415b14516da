/*
 * Passes false to SocketIoInterceptor, so calls are counted as writes. The byte count is the
 * returned number.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/**
 * Counts the write of a socket channel from one buffer: the bytes are the count the method returns.
 */
public class SocketChannelWriteByteInterceptor extends SocketIoInterceptor {

    public SocketChannelWriteByteInterceptor() {
        super(false);
    }
}
