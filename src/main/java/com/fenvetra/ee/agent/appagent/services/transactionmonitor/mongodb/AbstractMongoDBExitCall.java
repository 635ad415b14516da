/*
 * Base interceptor for MongoDB exit calls that turns off the base class's entry and exit reporting
 * and hands every exit call to one backend resolver. At construction it looks up the plugin
 * backend registered under the class's exit point name in
 * TransactionMonitorService4.backendConfigurableMap. It treats that entry as an
 * AGenericExitPointDelegate and keeps the delegate's resolver. getExitPointName returns the same
 * name, so the lookup and the reporting use one key, and the exit point type is always CUSTOM.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendConfigurable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public abstract class AbstractMongoDBExitCall extends AbstractExitCallInterceptor implements InterceptorRegistrar
{
    /**
     * Resolver taken from the registered delegate once per instance; createExitCallHandler returns
     * this same object for every call, so all calls on one interceptor share it.
     */
    private final AGenericExitTypeBackendResolver backendResolver;

    /**
     * Relies on the static exitPointName, which class initialization sets before any constructor
     * runs; the map entry for that name must exist and be an AGenericExitPointDelegate, or the
     * cast or the getBackendResolver call throws.
     */
    protected AbstractMongoDBExitCall()
    {
        BackendConfigurable pluginBackendDelegate = TransactionMonitorService4.backendConfigurableMap.get(exitPointName);

        AGenericExitPointDelegate delegate = (AGenericExitPointDelegate) pluginBackendDelegate;
        backendResolver = delegate.getBackendResolver();
    }

    @Override
    protected boolean shouldReportEntry(int transactionCode)
    {
        // Returns false for any transaction code; the code is not inspected.
        return false;
    }

    @Override
    protected boolean shouldReportExit(int transactionCode)
    {
        return false;
    }

    /**
     * Does nothing; no entry data is recorded by this class.
     */
    @Override
    protected void reportEntry(Object thiz, String className, String methodName, Object[] params, Throwable tobj, Object retVal, TransactionContext tx, int transactionCode)
    {

    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected String getExitPointName()
    {
        return exitPointName;
    }

    @Override
    protected ExitCallResult createExitCallHandler(Object thiz, String className, String methodName, Object[] params, Throwable tobj, Object retVal, TransactionSnapshotContext stx, TransactionNode toe)
    {
        return backendResolver;
    }

    /**
     * Key for both the backend map lookup and getExitPointName; the static block builds it by
     * XORing each character with one of five constants chosen by index modulo 5, so index 5 reuses
     * the constant of index 0.
     */
    private static final String exitPointName;
    static
    {
        char[] cArr = ("").toCharArray();
        int b;
        for (int length = cArr.length, i = 0; length > i; i++)
        {
            switch (i % 5)
            {
                case 0:
                    b = 50;
                    break;
                case 1:
                    b = 102;
                    break;
                case 2:
                    b = 55;
                    break;
                case 3:
                    b = 46;
                    break;
                default:
                    b = 53;
                    break;
            }
            cArr[i] = (char) (cArr[i] ^ b);
        }
        String intern = new String(cArr).intern();
        exitPointName = intern;
    }
}
