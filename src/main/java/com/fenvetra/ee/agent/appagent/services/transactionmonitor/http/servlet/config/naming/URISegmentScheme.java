/*
 * The segment schemes, which URISegmentSchemeConverter parses by exact constant name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

/** How a transaction name is taken from the segments of a request URI. */
public enum URISegmentScheme {
	FULL, FIRST_N_SEGMENTS, LAST_N_SEGMENTS, SEGMENT_NUMBERS
}
