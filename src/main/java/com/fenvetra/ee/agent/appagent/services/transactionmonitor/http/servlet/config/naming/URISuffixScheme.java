/*
 * PARAM_VALUE is the only constant, so SuffixSchemeParser gives null for any other name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

/** What a servlet transaction name takes after its URI. */
public enum URISuffixScheme {
	PARAM_VALUE
}
