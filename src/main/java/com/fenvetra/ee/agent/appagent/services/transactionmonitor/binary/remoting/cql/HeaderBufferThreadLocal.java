/*
 * Gives each thread a header buffer with zero capacity and zero length, created on first use.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

final class HeaderBufferThreadLocal extends ThreadLocal<HeaderBuffer>
{
    @Override
    protected HeaderBuffer initialValue()
    {
        return new HeaderBuffer(0);
    }
}
