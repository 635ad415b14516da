/*
 * Null-tolerant builders of ExitCallInfo2; the other names only delegate to create or
 * createFromUri.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import java.net.URI;
import java.net.URL;

/** Builds the {@link ExitCallInfo2} of an outgoing HTTP call from its URL or URI. */
public final class HttpExitInfoFactory {

    private HttpExitInfoFactory() {
    }

    public static ExitCallInfo2 create(URL url) {
        if (url == null) {
            return null;
        }
        // A URL with no explicit port gives -1, which the detail string leaves out.
        return new ExitCallInfo2(url.getProtocol(), url.getHost(), url.getPort(), url.getPath(), url.getQuery());
    }

    public static ExitCallInfo2 fromUrl(URL url) {
        return create(url);
    }

    public static ExitCallInfo2 createFromUrl(URL url) {
        return create(url);
    }

    public static ExitCallInfo2 createFromUri(URI uri) {
        if (uri == null) {
            return null;
        }
        // A URI with no parsable server authority yields a null host.
        return new ExitCallInfo2(uri.getScheme(), uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery());
    }

    public static ExitCallInfo2 fromUri(URI uri) {
        return createFromUri(uri);
    }
}
