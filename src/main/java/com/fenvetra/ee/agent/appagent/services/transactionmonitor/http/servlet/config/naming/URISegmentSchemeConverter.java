/*
 * Turns segment schemes into configuration names through URISegmentSchemeNames, and names back
 * into schemes by exact constant-name match.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

/** Converts a segment scheme to and from the name under which the naming configuration gives it. */
public final class URISegmentSchemeConverter {

    private URISegmentSchemeConverter() {
    }

    public static String format(URISegmentScheme scheme) {
        return URISegmentSchemeNames.nameOf(scheme);
    }

    /** @return the scheme of that name; the first segments, the default scheme, for a name that is none */
    public static URISegmentScheme parse(String name) {
        // The match is case-sensitive, so "first_n_segments" or null falls back to
        // FIRST_N_SEGMENTS rather than null; format then gives "FIRST_N_SEGMENTS", not the text
        // that was read.
        for (URISegmentScheme scheme : URISegmentScheme.values()) {
            if (scheme.name().equals(name)) {
                return scheme;
            }
        }
        return URISegmentScheme.FIRST_N_SEGMENTS;
    }
}
