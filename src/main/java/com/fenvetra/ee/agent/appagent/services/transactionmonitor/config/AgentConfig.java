/*
 * Declares the one operation a naming scheme offers: it builds a business transaction name from
 * the entry point context and the scheme's string properties.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;

import java.util.Map;

/** A naming scheme: names a business transaction from its entry point context and the scheme's properties. */
public interface AgentConfig {

    String computeName(TransactionContext3 context, Map<String, String> properties);
}
