/*
 * Process-wide settings shared through static volatile fields, so a value one thread writes is
 * seen by other threads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/** Settings of the transaction monitor set from the agent's node properties. */
public class TransactionMonitorConfig {

    public static volatile int threshold;

    public static volatile int sizeLimit;

    public static volatile boolean enabled;
}
