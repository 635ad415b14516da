/*
 * Base for naming a service from a transaction context and a map of string parameters: subclasses
 * implement resolveName, and computeName only delegates to it, so both return the same result.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.AgentConfig;

import java.util.Map;

public abstract class ServiceNameResolver implements AgentConfig {
	public abstract String resolveName(TransactionContext3 transactionContext, Map<String, String> parameters);

	public String computeName(TransactionContext3 transactionContext, Map<String, String> parameters) {
		return resolveName(transactionContext, parameters);
	}
}
