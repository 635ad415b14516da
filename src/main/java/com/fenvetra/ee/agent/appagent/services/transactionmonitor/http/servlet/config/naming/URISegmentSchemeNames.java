/*
 * The configuration name is the constant's own name; a null scheme gives null instead of throwing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

/** The name under which a segment scheme appears in the naming configuration. */
public final class URISegmentSchemeNames {
	private URISegmentSchemeNames() {
	}

	public static String nameOf(URISegmentScheme scheme) {
		return scheme == null ? null : scheme.name();
	}
}
