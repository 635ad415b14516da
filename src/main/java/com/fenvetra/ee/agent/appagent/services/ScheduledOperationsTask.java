/*
 * Holds the handler, the operations and the callback from construction; each run hands the whole
 * set to the handler and passes the event data it returns on to the callback.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.commonservices.OperationCallback;
import com.fenvetra.ee.agent.commonservices.TransientOperationHandler;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.events.TransientOperation;

import java.util.Set;

/**
 * Runs transient operations (log tail, object monitor) that were scheduled for later on the scheduler's thread and hands their results to the
 * callback they were scheduled with.
 */
public class ScheduledOperationsTask implements Runnable {

    private final TransientOperationHandler handler;
    private final Set<TransientOperation> operations;
    private final OperationCallback callback;

    public ScheduledOperationsTask(TransientOperationHandler handler, Set<TransientOperation> operations, OperationCallback callback) {
        this.handler = handler;
        this.operations = operations;
        this.callback = callback;
    }

    public void run() {
        // If the handler throws, the exception leaves run and the callback is not called.
        Set<TransientEventData> results = handler.handleOperations(operations);
        // With no callback the results are dropped, but the operations have still run.
        if (callback != null) {
            callback.onOperationsComplete(results);
        }
    }
}
