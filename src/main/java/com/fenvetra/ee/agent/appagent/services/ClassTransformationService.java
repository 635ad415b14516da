/*
 * Two factory methods: one builds a LogMonitor2 from an agent logger, a directory, a file prefix
 * and suffix, a header and a time format; the other builds a TransactionMonitor3 from the common
 * services, a configuration channel and a scheduler.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.LogMonitor2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitor3;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.Scheduler;

/**
 * Creates the monitors of the JVM's threads that the agent runs: a thread-dump writer and a deadlock checker.
 */
public interface ClassTransformationService {

    LogMonitor2 createLogMonitor(AgentLogger agentLogger, String directory, String filePrefix, String fileSuffix,
                                 String header, String timeFormat);

    TransactionMonitor3 createTransactionMonitor(CommonServices commonServices,
                                                 IConfigurationChannel configurationChannel, Scheduler scheduler);
}
