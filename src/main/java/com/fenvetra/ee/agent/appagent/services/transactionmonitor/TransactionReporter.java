/*
 * Callback that receives, in one call, the list of transaction names the controller has
 * registered.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.List;

/** Hears the names of the business transactions the controller has just given an id. */
public interface TransactionReporter {

    void report(List<String> registeredNames);
}
