package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/**
 * Thread-local holder for a single-element class array.
 */
final class ClassArrayThreadLocal extends ThreadLocal<Class<?>[]>
{
    @Override
    protected Class<?>[] initialValue()
    {
        return new Class<?>[1];
    }
}
