/*
 * Pairs a page name with a string match applied to request paths.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/** A configured error page: a request whose path matches is reported as an error under the page's name. */
public class ErrorRedirectRule {
    private final String name;
    private final StringMatch match;

    public ErrorRedirectRule(String name, StringMatch match) {
        this.name = name;
        this.match = match;
    }

    public String getName() {
        return name;
    }

    public boolean matches(String path) {
        // A null path, or a rule built without a match, never matches.
        return path != null && match != null && match.matchString(path);
    }

    @Override
    public String toString() {
        return name;
    }
}
