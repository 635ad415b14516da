package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.commonservices.OperationCallback;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.events.TransientOperation;

import java.util.Set;

/**
 * Runs log-tail operations that were scheduled for later on the scheduler's thread and hands their results to the
 * callback they were scheduled with.
 */
class ScheduledOperationsTask implements Runnable {

    private final LogTailTransientService handler;
    private final Set<TransientOperation> operations;
    private final OperationCallback callback;

    ScheduledOperationsTask(LogTailTransientService handler, Set<TransientOperation> operations, OperationCallback callback) {
        this.handler = handler;
        this.operations = operations;
        this.callback = callback;
    }

    public void run() {
        Set<TransientEventData> results = handler.handleOperations(operations);
        if (callback != null) {
            callback.onOperationsComplete(results);
        }
    }
}
