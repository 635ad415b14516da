/*
 * A single stop operation, which TransactionMonitorBase implements by cancelling its scheduled
 * check.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * A monitor of the JVM's threads that runs on the agent's scheduler until stopped.
 */
public interface TransactionMonitor3 {

    void stop();
}
