/*
 * Shared base for the CQL remoting exit points. When an instance is constructed, it looks up a
 * backend resolver in a map, using the decoded exit point name as the key. That same resolver is
 * returned as the exit-call handler for every call. Entry and exit reporting are switched off and
 * final, the exit point type is CUSTOM, and shouldFinish returns false. Finishing is left to
 * subclass hooks such as shouldFinishOnEnd.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public abstract class CqlRemotingExitPoint extends AbstractExitCallInterceptor {
    private static final String exitPointName;

    /**
     * Runs at each instance construction, after the static block has set exitPointName. A missing
     * map entry makes the getBackendResolver call throw NullPointerException. An entry that is not
     * an AGenericExitPointDelegate throws ClassCastException.
     */
    private final AGenericExitTypeBackendResolver backendResolver = ((AGenericExitPointDelegate) TransactionMonitorService4.backendConfigurableMap
            .get(CqlRemotingExitPoint.exitPointName)).getBackendResolver();
    
    static {
        // reverses the XOR encoding of the exit point name
        char[] chars = "".toCharArray();
        // The same five-key cycle by index % 5 as the subclasses use, with its own keys. The
        // interned result is the key for the map lookup above.
        int length = chars.length;
        for (int index = 0; length > index; index++) {
            char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[index] = (char) (c ^ key);
        }
        exitPointName = new String(chars).intern();
    }
    
    @Override
    protected boolean shouldFinish(final TransactionNode currentState) {
        return false;
    }

    @Override
    protected final ExitCallResult createExitCallHandler(Object thiz, String className, String methodName, 
            Object[] params, Throwable uncaughtException, Object returnValue, TransactionSnapshotContext snapshotContext, TransactionNode currentState) {
        // Arguments, snapshot context and node are all ignored; the resolver bound at construction
        // is handed back each time.
        return backendResolver;
    }

    /**
     * Final and false, so no subclass can turn on entry or exit reporting.
     */
    @Override
    protected final boolean shouldReportEntry(int objectIndex) {
        return false;
    }
    
    @Override
    protected final boolean shouldReportExit(int objectIndex) {
        return false;
    }
    
    @Override
    protected final void reportEntry(Object thiz, String className, String methodName, Object[] params, Throwable uncaughtException,
                    Object returnValue, TransactionContext txContext, int objectIndex) {
        // NOP - no reporting
    }
    
    @Override
    protected final TransactionExitPointType getExitPointType() {
        // Fixed as CUSTOM for every subclass, since the method is final.
        return TransactionExitPointType.CUSTOM;
    }
    
    @Override
    protected final String getExitPointName() {
        return exitPointName;
    }
}
