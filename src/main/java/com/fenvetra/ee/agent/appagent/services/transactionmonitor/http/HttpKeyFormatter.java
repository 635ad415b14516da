/*
 * Looks up a servlet request's correlation key through the shared RequestInfoReader instance. A
 * null request, or a key that StringUtils.isEmpty rejects, comes back as null, so callers need to
 * test for null only.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestInfoReader;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

/** The key under which the HTTP errors of a servlet request are correlated: the request's key, or null when it has none. */
public final class HttpKeyFormatter {

    private HttpKeyFormatter() {
    }

    public static String format(Object request, Logger log) {
        if (request == null) {
            return null;
        }
        String key = RequestInfoReader.getInstance().getKey(request);
        if (StringUtils.isEmpty(key)) {
            // The guard keeps the message concatenation from running when debug logging is off.
            if (log.isDebugEnabled()) {
                log.debug("no correlation key on " + request.getClass().getName());
            }
            return null;
        }
        return key;
    }
}
