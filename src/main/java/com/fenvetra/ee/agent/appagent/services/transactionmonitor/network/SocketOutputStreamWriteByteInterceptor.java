/*
 * A write interceptor that counts from the first argument rather than the return value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/**
 * Counts the writes of a socket output stream of a whole array: the bytes are the array's length.
 */
public class SocketOutputStreamWriteByteInterceptor extends SocketIoInterceptor {

    public SocketOutputStreamWriteByteInterceptor() {
        super(false);
    }

    @Override
    long getByteCount(Object[] params, Object returnValue) {
        // For example, write(new byte[512]) counts 512. A missing first argument, or one that is
        // not a byte array, counts 0.
        return params != null && params.length > 0 && params[0] instanceof byte[] ? ((byte[]) params[0]).length : 0L;
    }
}
