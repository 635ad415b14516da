/*
 * Adapts the base interceptor's hooks into narrower ones for remoting protocols. The base's
 * enablement check is routed through shouldStartEntry, and the start-transaction check first asks
 * isMatchingRequest. Entry-point attachment goes through onEntryStart and recordCall, and it
 * attaches only when isCapturable holds. The defaults keep the base's behaviour, except that
 * isEntryPoint is false, so a subclass must override it to enable an entry point of its own.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.BaseInterceptor;

/**
 * A plain method entry of a remoting protocol. Subclasses say whether the call is an entry point of its own, whether
 * its snapshot data is captured, which calls start a transaction and which requests they continue.
 */
public abstract class AbstractRemotingInterceptor extends BaseInterceptor {

    /** Whether the call starts a transaction even when no other condition of the invocation holds. */
    protected boolean isEntryPoint() {
        return false;
    }

    /** Whether the snapshot data of the entry is reported. */
    protected boolean isCapturable() {
        return true;
    }

    protected boolean shouldStartEntry(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // Calls the base version explicitly, because calling isEnabledForInvocation here would
        // re-enter the override below and recurse without end.
        return super.isEnabledForInvocation(invokedObject, className, methodName, paramValues);
    }

    /** Whether the request of the record is one this interceptor continues. */
    public boolean isMatchingRequest(TransactionRecord record, int interceptorId) {
        return true;
    }

    protected void onEntryStart(TransactionContext context, String methodSignature, TransactionContext3 entryPoint) {
        recordCall(context, methodSignature, entryPoint);
    }

    protected void recordCall(TransactionContext context, String methodSignature, TransactionContext3 entryPoint) {
        if (isCapturable()) {
            // The explicit super call reaches the base attachment; a plain call would re-enter
            // attachEntryPoint below and loop through onEntryStart again.
            super.attachEntryPoint(context, methodSignature, entryPoint);
        }
    }

    @Override
    protected boolean isEntryPointEnabled() {
        // Both conditions must hold, and isEntryPoint is false by default, so this returns false
        // whatever the base says.
        return isEntryPoint() && super.isEntryPointEnabled();
    }

    @Override
    protected boolean isEnabledForInvocation(Object invokedObject, String className, String methodName, Object[] paramValues) {
        return shouldStartEntry(invokedObject, className, methodName, paramValues);
    }

    @Override
    protected boolean shouldStartTransaction(TransactionRecord record, Object invokedObject, String className,
                                             String methodSignature, Object[] paramValues, int interceptorId) {
        // A null record skips the request match; otherwise, a record that does not match ends the
        // check before the base is consulted.
        return (record == null || isMatchingRequest(record, interceptorId))
                && super.shouldStartTransaction(record, invokedObject, className, methodSignature, paramValues, interceptorId);
    }

    @Override
    protected void attachEntryPoint(TransactionContext context, String methodSignature, TransactionContext3 entryPoint) {
        onEntryStart(context, methodSignature, entryPoint);
    }
}
