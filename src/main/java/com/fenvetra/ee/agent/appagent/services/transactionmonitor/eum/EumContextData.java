/*
 * A mutable per-request holder. capture stores the request and the response and sets headers and
 * options from the URL and the EUM config. reset clears every field so the holder can be reused.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestInfoReader;

/**
 * The request and response of the current user request, and how its metadata is sent.
 */
class EumContextData {

    private final RequestInfoReader requestAccessor;

    Object request;
    Object response;

    /** Whether the metadata is sent in a response header only, never in a cookie. */
    boolean session;

    /** Whether the cookies that carry the metadata are marked for secure connections only. */
    boolean headers;

    /** Whether the metadata is formatted for the page's script. */
    boolean options;

    EumContextData(RequestInfoReader requestAccessor) {
        this.requestAccessor = requestAccessor;
    }

    void capture(Object request, Object response) {
        this.request = request;
        this.response = response;
        String url = requestAccessor.getUrl(request);
        headers = url != null && url.regionMatches(true, 0, "https:", 0, 6);
        options = EumConfigService.getInstance().isJsEnabled();
    }

    void reset() {
        request = null;
        response = null;
        // capture never touches session; it keeps whatever it was given until reset clears it.
        session = false;
        headers = false;
        options = false;
    }
}
