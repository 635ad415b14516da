/*
 * Holds the two fixed values of one exclusion rule; matching a path against them happens
 * elsewhere.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

/** Excludes a request path of at least a given length that contains a given text. */
final class ExcludedRule {
	final int minLength;
	final String substring;

	ExcludedRule(int minLength, String substring) {
		this.minLength = minLength;
		this.substring = substring;
	}
}
