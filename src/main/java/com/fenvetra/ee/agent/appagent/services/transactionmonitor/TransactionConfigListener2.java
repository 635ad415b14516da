package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** A part of an entry point handler that takes the handler's match point configuration and service endpoint rules. */
public interface TransactionConfigListener2 {
}
