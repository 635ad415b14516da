/*
 * Gives each thread one 1024-byte array, created on first use and returned again on later gets.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

final class ByteBufferThreadLocal extends ThreadLocal<byte[]>
{
    @Override
    protected byte[] initialValue()
    {
        return new byte[1024];
    }
}
