package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads an intercepted HTTP request (and the servlet that serves it) for {@link HttpRequestData}, one kind of
 * server at a time; request and target are the server's own objects.
 */
public interface RequestAccessor {

    String getTargetName(Object target);

    String getServletName(Object target);

    String getPageName(Object target);

    String getServletType(Object request);

    String getScheme(Object request);

    String getHttpMethod(Object request);

    String getServerName(Object request);

    String getRequestUri(Object request);

    String getQueryString(Object request);

    String getReferer(Object request);

    String getRemoteAddress(Object request);

    int getRemotePort(Object request);

    String getLocalAddress(Object request);

    int getLocalPort(Object request);

    String getSessionId(Object request);

    String getContentType(Object request);

    int getContentLength(Object request);

    String getCharacterEncoding(Object request);

    int getStatusCode(Object request);

    List<HttpRequestParam> getCookies(Object request);

    String getHeaderValue(Object request, String name);

    Enumeration<String> getHeaders(Object request, String name);

    Set<String> getHeaderNames(Object request);

    Set<String> getParameterNames(Object request);

    Map<String, String[]> getParameterMap(Object request);

    String getParameter(Object request, String name);

    String[] getParameterValues(Object request, String name);

    String getRequestProperty(Object request, String name);

    String getAttribute(Object request, String name);

    Enumeration<String> getAttributeNames(Object request);

    void setAttribute(Object request, String name, Object value);
}
