/*
 * Builds one snapshot exit call with a count of 1 from the given timing, detail, type and flags,
 * and adds it to the node; a null node records nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Records an exit call that ends outside of an exit call interceptor (a result set read to its end) on a node of the
 * transaction it belongs to; a snapshot that starts at the node takes the node's exit calls.
 */
public class ExitCallRecorder {

    private static final Logger logger = Logger.getLogger(ExitCallRecorder.class.getName());

    public void record(TransactionNode node, int timeTaken, String detail, TransactionExitPointType exitPointType,
                       String requestId, boolean error, boolean valid, boolean addedToCallGraph) {
        if (node == null) {
            return;
        }
        SnapshotExitCall exitCall = new SnapshotExitCall();
        exitCall.setType(exitPointType);
        exitCall.setTimeTakenInMillis(timeTaken);
        exitCall.setDetailString(detail);
        exitCall.setCount(1);
        if (error) {
            // Only an erroneous call sets the error count; otherwise it keeps the exit call's
            // default.
            exitCall.setErrorCount(1);
        }
        exitCall.setValid(valid);
        exitCall.setAddedToCG(addedToCallGraph);
        node.addExitCall(exitCall);
        // Checked first so the message is built only when trace logging is on; the request id
        // appears nowhere but in this log line.
        if (logger.isTraceEnabled()) {
            logger.trace("Exit call of request " + requestId + " recorded: " + exitPointType + " " + timeTaken + " ms");
        }
    }
}
