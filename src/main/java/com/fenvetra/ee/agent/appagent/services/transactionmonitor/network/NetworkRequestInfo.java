/*
 * Immutable value holder for the details of a request. The constructor sets every field once, and
 * the getters only read them. Final fields make the values visible to any thread that receives the
 * object after construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/** What the network monitoring records of a served request: protocol, content, referer, local port and servlet. */
public class NetworkRequestInfo {
    private final String protocol;
    private final String contentType;
    /**
     * Kept as an int, so lengths above Integer.MAX_VALUE cannot be held.
     */
    private final int contentLength;
    private final String referer;
    private final int localPort;
    private final String servletName;

    /**
     * Stores the arguments as given, with no null or range checks. Null strings and any int,
     * including negatives, come back unchanged from the getters.
     */
    public NetworkRequestInfo(String protocol, String contentType, int contentLength, String referer, int localPort,
                              String servletName) {
        this.protocol = protocol;
        this.contentType = contentType;
        this.contentLength = contentLength;
        this.referer = referer;
        this.localPort = localPort;
        this.servletName = servletName;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getContentType() {
        return contentType;
    }

    public int getContentLength() {
        return contentLength;
    }

    public String getReferer() {
        return referer;
    }

    public int getLocalPort() {
        return localPort;
    }

    public String getServletName() {
        return servletName;
    }
}
