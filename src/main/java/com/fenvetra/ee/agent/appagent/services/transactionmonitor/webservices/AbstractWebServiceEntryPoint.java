/*
 * Registers a web service call as the entry point of the current transaction. createEntryPoint
 * first runs the onBeforeInvoke hook, but only when the monitor service has correlation enabled.
 * It then takes the WebServiceCallData already attached to the transaction and adds the source
 * that the subclass's InterceptionHandler resolves from the intercepted call. attachEntryPoint
 * registers the call name in the service's call registry under the web-service call type, with the
 * shared prefix put in front.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public abstract class AbstractWebServiceEntryPoint extends BaseTransactionInterceptor {
    public AbstractWebServiceEntryPoint() {
        super();
    }

    /**
     * Set once in the static block below and used by attachEntryPoint as the registry prefix, so
     * every subclass shares one value.
     */
    public static final String prefix;
    static {
        char[] a0 = "".toCharArray();

        // Each pass XORs five characters in place, using a key that repeats every five positions.
        // The early breaks stop a pass at the end of the array. The final i++ moves i past the
        // fifth slot, so the next pass starts at a multiple of five, which keeps i % 5 in step
        // with the key.
        for (int i = 0; a0.length > i; ) {
            a0[i] ^= getConstantForMod(i % 5);

            if (a0.length > ++i) {
                a0[i] ^= getConstantForMod(i % 5);
            } else {
                break;
            }

            if (a0.length > ++i) {
                a0[i] ^= getConstantForMod(i % 5);
            } else {
                break;
            }

            if (a0.length > ++i) {
                a0[i] ^= getConstantForMod(i % 5);
            } else {
                break;
            }

            if (a0.length > ++i) {
                a0[i] ^= getConstantForMod(i % 5);
            } else {
                break;
            }

            i++;
        }

        prefix = new String(a0).intern();
    }

    /**
     * Gives the XOR key for a position mod 5, where index 4 falls to the default branch.
     */
    private static int getConstantForMod(int i) {
        switch(i) {
            case 0:
                return 97;
            case 1:
                return 67;
            case 2:
                return 89;
            case 3:
                return 94;
            default:
                return 31;
        }
    }

    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.WEB_SERVICE;
    }

    @Override
    protected TransactionContext3 createEntryPoint(TransactionContext transaction, Object target,
            String className, String methodName, Object[] params, int elapsedTime) {
        // The hook is skipped entirely when correlation is off, so overrides must not depend on it
        // running.
        if (TransactionMonitorService4.getInstance().isCorrelationEnabled()) {
            onBeforeInvoke(transaction, target, className, methodName, params);
        }
        // Expects a WebServiceCallData to have been attached to this transaction before this call.
        WebServiceCallData cd = (WebServiceCallData) transaction.findContext(WebServiceCallData.class);
        return cd.withSource(createCallDescriptor().resolve(target, className, methodName, params));
    }

    /**
     * Does nothing by default; subclasses override it to act before the entry point is built.
     */
    protected void onBeforeInvoke(TransactionContext transaction, Object target, String className, String methodName,
            Object[] params) {

    }

    @Override
    protected void attachEntryPoint(TransactionContext transaction, String name, TransactionContext3 descr) {
        // The name is registered plain and again with the prefix in front, so both forms are in
        // the registry.
        TransactionMonitorService4.getInstance().getCallRegistry().register(name, CallType.WEB_SERVICE, prefix + name);
    }

    /**
     * Each subclass supplies the handler whose resolve result becomes the call data's source.
     */
    protected abstract InterceptionHandler createCallDescriptor();
}
