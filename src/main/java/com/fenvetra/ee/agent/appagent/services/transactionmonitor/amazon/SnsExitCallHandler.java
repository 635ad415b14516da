/*
 * Reuses all of the queue backend naming logic for published notifications; it adds only its own
 * singleton, which is a separate object from SqsBackendRegistry.getInstance().
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

/**
 * Names the backend of a notification published: the exit call node's label (the topic) identifies it and names it,
 * as for a queue message.
 */
public class SnsExitCallHandler extends SqsBackendRegistry {

    private static final SnsExitCallHandler instance = new SnsExitCallHandler();

    public static SnsExitCallHandler getInstance() {
        return instance;
    }
}
