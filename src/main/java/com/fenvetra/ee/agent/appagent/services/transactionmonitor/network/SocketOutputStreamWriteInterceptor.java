/*
 * A write interceptor that counts from the third argument rather than the return value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/**
 * Counts the writes of a socket output stream of a part of an array: the bytes are the length argument.
 */
public class SocketOutputStreamWriteInterceptor extends SocketIoInterceptor {

    public SocketOutputStreamWriteInterceptor() {
        super(false);
    }

    @Override
    long getByteCount(Object[] params, Object returnValue) {
        // For example, write(buf, 16, 100) counts 100, and the offset is ignored. Fewer than three
        // arguments, or a non-Integer third one, counts 0.
        return params != null && params.length > 2 && params[2] instanceof Integer ? ((Integer) params[2]).intValue() : 0L;
    }
}
