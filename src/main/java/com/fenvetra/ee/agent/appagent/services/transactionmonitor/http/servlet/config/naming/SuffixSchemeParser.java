/*
 * Matches a name exactly, case included, against the suffix scheme constants.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

/** Reads a suffix scheme from the name under which the naming configuration gives it. */
public final class SuffixSchemeParser {
	private SuffixSchemeParser() {
	}

	/** @return the scheme of that name, or null for none */
	public static URISuffixScheme parse(String name) {
		for (URISuffixScheme scheme : URISuffixScheme.values()) {
			// Case-sensitive: a lowercase "param_value" matches nothing, and a null name also
			// gives null.
			if (scheme.name().equals(name)) {
				return scheme;
			}
		}
		return null;
	}
}
