/*
 * Immutable target of an HTTP call, built by the factories and interceptors and rendered by
 * toDetailString, which also serves as summary, string form and the registry's cache key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

/** The target of an outgoing HTTP call: scheme, host, port, path and query, as the interceptor read them. */
public class ExitCallInfo2 {
    private final String scheme;
    private final String host;
    private final int port;
    private final String path;
    private final String query;

    public ExitCallInfo2(String scheme, String host, int port, String path, String query) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.path = path;
        this.query = query;
    }

    /** A call whose target object stands for the path: a URL gives its path, any other object its string form. */
    public ExitCallInfo2(String scheme, String host, int port, Object target, String query) {
        // A URL contributes only its path; its own query is dropped unless passed as query.
        this(scheme, host, port, target instanceof java.net.URL ? ((java.net.URL) target).getPath()
                : target == null ? null : target.toString(), query);
    }

    public String getFirstValue() {
        return scheme;
    }

    public String getSecondValue() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getThirdValue() {
        return path;
    }

    public String getFourthValue() {
        return query;
    }

    /** The call as a URL: scheme://host:port/path?query, leaving out the parts that are missing. */
    public String toDetailString() {
        StringBuilder sb = new StringBuilder();
        if (scheme != null && scheme.length() > 0) {
            sb.append(scheme).append("://");
        }
        if (host != null) {
            sb.append(host);
        }
        // Zero and negative ports, such as the -1 a URL or URI reports when none is given, are
        // left out.
        if (port > 0) {
            sb.append(':').append(port);
        }
        if (path != null) {
            // A slash is added only between a preceding part and a path lacking one; e.g. host h,
            // path a, query q=1 give "h/a?q=1", while a path alone is written as it is.
            if (path.length() > 0 && path.charAt(0) != '/' && sb.length() > 0) {
                sb.append('/');
            }
            sb.append(path);
        }
        if (query != null && query.length() > 0) {
            sb.append('?').append(query);
        }
        return sb.toString();
    }

    public String getSummary() {
        return toDetailString();
    }

    @Override
    public String toString() {
        return toDetailString();
    }
}
