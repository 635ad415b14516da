/*
 * Gives each thread its own three-slot argument array, created once per thread with the offset
 * slot preset to 0 and the other slots empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

/** Arguments of a write of a byte range: the bytes, the offset (always 0) and the length. */
final class BufferArgsThreadLocal extends ThreadLocal<Object[]>
{
    @Override
    protected Object[] initialValue()
    {
        return new Object[] { null, Integer.valueOf(0), null };
    }
}
