/*
 * Maps a naming scheme type, given as text, to a new naming strategy. getNamingScheme finds the
 * Scheme constant whose name matches the text, and create builds the strategy for that constant.
 * Every call builds a fresh strategy, so callers never share one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.AgentConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;

/**
 * The naming schemes of servlet transactions, by naming scheme type: the request URI (whole or some of its
 * segments), the host, the servlet, a header or a parameter.
 */
public class NamingConfig implements ConfigSource {

    private enum Scheme {
        URI, URI_SEGMENTS, HOST, CONTEXT_PATH, HEADER, PARAMETER
    }

    /** @return the scheme of that type, or null for a type that is none */
    public AgentConfig getNamingScheme(String type) {
        // Case is ignored, so "uri_segments" and "URI_SEGMENTS" both give a UriSegmentNaming; a
        // null type matches no constant and falls through to null.
        for (Scheme scheme : Scheme.values()) {
            if (scheme.name().equalsIgnoreCase(type)) {
                return create(scheme);
            }
        }
        return null;
    }

    private static NamingStrategy create(Scheme scheme) {
        switch (scheme) {
            case URI:
                return new UriNaming();
            case URI_SEGMENTS:
                return new UriSegmentNaming();
            case HOST:
                return new HostNaming();
            case CONTEXT_PATH:
                return new ContextPathNaming();
            case HEADER:
                return new HeaderNaming();
            // Only PARAMETER reaches this branch, because every other constant has its own case.
            default:
                return new PathParamNaming();
        }
    }
}
