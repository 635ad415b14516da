package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.commonservices.OperationCallback;
import com.fenvetra.ee.events.TransientOperation;

import java.util.Set;

/**
 * Runs log-tail operations that were scheduled for later on the scheduler's thread.
 */
class ScheduledOperationsTask implements Runnable {

    private final LogTailTransientService handler;
    private final Set<TransientOperation> operations;

    ScheduledOperationsTask(LogTailTransientService handler, Set<TransientOperation> operations, OperationCallback callback) {
        this.handler = handler;
        this.operations = operations;
    }

    public void run() {
        handler.handleOperations(operations);
    }
}
