/*
 * The constants are lower case, and Enum.valueOf is case-sensitive, so only the exact texts
 * circular and linked parse.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * How {@link BackgroundTransactionDataReporter} hands metric values to its background run: through ring buffers the
 * recording threads fill in batches, or through queues of tasks.
 */
public enum BackgroundTransactionDataReporterQueueType {
    circular,
    linked
}
