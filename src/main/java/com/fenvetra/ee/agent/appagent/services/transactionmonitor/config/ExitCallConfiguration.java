/*
 * Exposes the list of backend discovery rules for one kind of exit call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;

import java.util.List;

/** The backend discovery rules the controller sent for one kind of exit call. */
public interface ExitCallConfiguration {

    List<BackendDiscoveryRule> getRules();
}
