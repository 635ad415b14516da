package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

/** Marks the parts of the messaging monitoring that take their transaction configuration from the controller. */
public interface JmsTransactionConfigurable {
}
