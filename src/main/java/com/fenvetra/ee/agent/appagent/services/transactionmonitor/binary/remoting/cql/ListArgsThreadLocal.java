/*
 * Gives each thread one single-slot argument array, created empty on first use and reused on later
 * gets.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

final class ListArgsThreadLocal extends ThreadLocal<Object[]>
{
    @Override
    protected Object[] initialValue()
    {
        return new Object[1];
    }
}
