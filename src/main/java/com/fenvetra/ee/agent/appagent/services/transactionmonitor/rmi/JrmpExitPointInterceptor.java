/*
 * Tracks JRMP exit calls for transaction monitoring. While CallMapFactory reports active, a
 * tracked begin is handed to the base class, and each call gets a JrmpExitState that holds this
 * interceptor and the called instance. Snapshots are supported, and their detail string is built
 * from that state. One JrmpExitCallHandler is reused for every exit call and also supplies the
 * exit point type. Entry is flagged for reporting but reportEntry does nothing, exit is not
 * reported, and every node is marked to finish.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionThreadState;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JrmpExitPointInterceptor  extends AbstractExitCallInterceptor {
    // String constants used for logging
    private static final String traceMessage = decodeString(stringToChars(""));
    private static final String description = decodeString(stringToChars(""));
    private static final String name = decodeString(stringToChars(""));
    private static Logger logger = Logger.getLogger(decodeString(stringToChars("")));
    /**
     * The id is the enum position of this interceptor in the fast interceptor registry, so
     * reordering that enum changes it.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.JRMPExitPointInterceptor.ordinal();

    // Single handler instance returned for every exit call
    private final JrmpExitCallHandler exitPoint = new JrmpExitCallHandler();

    /**
     * Ignores the thread state, class name, method, params and tag; the node keeps only this
     * interceptor and the target instance.
     */
    @Override
    protected TransactionNode createState(TransactionThreadState transactionContext, AbstractExitCallInterceptor exitCallInterceptor, 
                                      Object instance, String className, 
                                      String methodName, Object[] params, int tag) {
        return new JrmpExitState(this, instance);
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    protected boolean isSnapshotSupported() {
        return true;
    }

    /**
     * Returns true for every node without looking at it.
     */
    @Override
    protected boolean shouldFinish(TransactionNode node) {
        return true;
    }

    /**
     * Returns the exitPoint field whatever the arguments, so every call gets the same handler
     * object, while per-call data sits in the JrmpExitState node.
     */
    @Override
    protected ExitCallResult createExitCallHandler(Object instance, 
                                                 String className, String methodName, Object[] params, Throwable t, 
                                                 Object retVal, TransactionSnapshotContext snapshotContext, 
                                                 TransactionNode node) {
        return exitPoint;
    }

    /**
     * Entry is flagged for reporting even though reportEntry below is empty.
     */
    @Override
    protected boolean shouldReportEntry(int tag) {
        return true;
    }

    /**
     * Exit is never flagged for reporting, for any tag.
     */
    @Override
    protected boolean shouldReportExit(int tag) {
        return false;
    }

    @Override
    protected void reportEntry(Object instance, String className, String methodName, 
                               Object[] params, Throwable t, Object retVal, TransactionContext exitCallContext, int tag) {
        // Do nothing here
    }

    @Override
    protected void reportSnapshot(TransactionNode node, Object instance, String className, String methodName, 
                                  Object[] params, Throwable t, Object retVal, SnapshotExitCall exitCall) 
    {
        // The cast relies on the node coming from createState above; a node of any other type
        // would throw ClassCastException.
        exitCall.setDetailString(((JrmpExitState) node).buildDetailString(logger));
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        // Delegating keeps this interceptor's type the same as the type of the handler it hands
        // out.
        return exitPoint.getExitPointType();
    }

    @Override
    public Object onMethodBeginTracked(Object instance, String className, String methodName, 
                                     Object[] params, int tag) {
        // The trace level is read once and reused for the inactive branch.
        boolean logging = logger.isTraceEnabled();

        // When the call map is inactive, this returns null without calling the base class, so no
        // state node is created for the call.
        if (!CallMapFactory.isActive()) {
            if (logging)
                logger.trace(traceMessage);
            // Not tracked while inactive
            return null;
        }

        return super.onMethodBeginTracked(instance, className, methodName, params, tag);
    }

    @Override
    public void onMethodEndTracked(Object instance, Object returnValue, String className, String methodName, 
                                   Object[] params, Throwable thrown, Object invocationState, int tag) {
        // Passes every argument straight to the base class; there is no JRMP-specific work at
        // method end.
        super.onMethodEndTracked(instance, returnValue, className, methodName, params, thrown, invocationState, tag);


    }

    /*  String decoding helpers */

    private static char[] stringToChars(String encChars) {

        // A one-character array is XORed with 'n'; any other length passes through unchanged.
        char[] chars = encChars.toCharArray();

        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 'n');
            return chars;
        }
        else {
            return chars;
        }
    }

    private static String decodeString(char[] chars) {

        int charscount = chars.length;

        // Each character is XORed in place with one of five keys chosen by index mod 5; for
        // example, index 8 gives 8 % 5 = 3 and uses 119.
        for (int i = 0; i < charscount; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] = (char) (chars[i] ^ 39);
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 124);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 47);
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 119);
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 110);
            }
        }

        return new String(chars).intern();
    }

}
