/*
 * A per-thread Boolean flag that reads FALSE on every thread until that thread sets it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

final class ScopeFlagThreadLocal extends ThreadLocal<Boolean>
{
    @Override
    protected Boolean initialValue()
    {
        return Boolean.FALSE;
    }
}
