/*
 * Supplies default readers that call the servlet API method of matching meaning through
 * ServletRequestAccessor.call, which resolves methods by name at run time. Because call returns
 * null when a method is missing or throws, string readers may return null, int readers fall back
 * to -1 through toInt, and set readers fall back to an empty set. Several defaults delegate to
 * others: page name to servlet name, servlet type to HTTP method, and referer and request property
 * to getHeaderValue. Overriding the delegated-to reader therefore changes its callers too.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads an intercepted HTTP request (and the servlet that serves it) for {@link HttpRequestData}, one kind of
 * server at a time; request and target are the server's own objects. By default both are read through the public
 * methods of the servlet API.
 */
public interface RequestAccessor {

    /**
     * Unlike the reflective readers, this one dereferences the target directly, so a null target
     * throws instead of giving null.
     */
    default String getTargetName(Object target) {
        return target.getClass().getName();
    }

    default String getServletName(Object target) {
        return (String) ServletRequestAccessor.call(target, "getServletName");
    }

    default String getPageName(Object target) {
        return getServletName(target);
    }

    /** The HTTP method, as the servlet match rules compare it. */
    default String getServletType(Object request) {
        return getHttpMethod(request);
    }

    default String getScheme(Object request) {
        return (String) ServletRequestAccessor.call(request, "getScheme");
    }

    default String getHttpMethod(Object request) {
        return (String) ServletRequestAccessor.call(request, "getMethod");
    }

    default String getServerName(Object request) {
        return (String) ServletRequestAccessor.call(request, "getServerName");
    }

    default String getRequestUri(Object request) {
        return (String) ServletRequestAccessor.call(request, "getRequestURI");
    }

    default String getQueryString(Object request) {
        return (String) ServletRequestAccessor.call(request, "getQueryString");
    }

    default String getReferer(Object request) {
        return getHeaderValue(request, "Referer");
    }

    default String getRemoteAddress(Object request) {
        return (String) ServletRequestAccessor.call(request, "getRemoteAddr");
    }

    default int getRemotePort(Object request) {
        return ServletRequestAccessor.toInt(ServletRequestAccessor.call(request, "getRemotePort"));
    }

    default String getLocalAddress(Object request) {
        return (String) ServletRequestAccessor.call(request, "getLocalAddr");
    }

    default int getLocalPort(Object request) {
        return ServletRequestAccessor.toInt(ServletRequestAccessor.call(request, "getLocalPort"));
    }

    default String getSessionId(Object request) {
        return (String) ServletRequestAccessor.call(request, "getRequestedSessionId");
    }

    default String getContentType(Object request) {
        return (String) ServletRequestAccessor.call(request, "getContentType");
    }

    /**
     * The servlet API itself answers -1 when the length is unknown. Here -1 therefore covers both
     * that case and a failed reflective call.
     */
    default int getContentLength(Object request) {
        return ServletRequestAccessor.toInt(ServletRequestAccessor.call(request, "getContentLength"));
    }

    default String getCharacterEncoding(Object request) {
        return (String) ServletRequestAccessor.call(request, "getCharacterEncoding");
    }

    default int getStatusCode(Object request) {
        return ServletRequestAccessor.toInt(ServletRequestAccessor.call(request, "getStatus"));
    }

    /**
     * Builds a new mutable list on every call. A request with no cookies, for which getCookies
     * returns null, gives an empty list rather than null.
     */
    default List<HttpRequestParam> getCookies(Object request) {
        List<HttpRequestParam> cookies = new ArrayList<HttpRequestParam>();
        Object[] found = (Object[]) ServletRequestAccessor.call(request, "getCookies");
        if (found != null) {
            for (Object cookie : found) {
                // Each cookie becomes a param from its name and value only. The value goes through
                // the Object constructor, which turns it into text; the path and the other cookie
                // attributes are not copied.
                cookies.add(new HttpRequestParam((String) ServletRequestAccessor.call(cookie, "getName"),
                        ServletRequestAccessor.call(cookie, "getValue")));
            }
        }
        return cookies;
    }

    default String getHeaderValue(Object request, String name) {
        return (String) ServletRequestAccessor.call(request, "getHeader", name);
    }

    @SuppressWarnings("unchecked")
    default Enumeration<String> getHeaders(Object request, String name) {
        return (Enumeration<String>) ServletRequestAccessor.call(request, "getHeaders", name);
    }

    default Set<String> getHeaderNames(Object request) {
        return ServletRequestAccessor.toSet(ServletRequestAccessor.call(request, "getHeaderNames"));
    }

    default Set<String> getParameterNames(Object request) {
        return ServletRequestAccessor.toSet(ServletRequestAccessor.call(request, "getParameterNames"));
    }

    @SuppressWarnings("unchecked")
    default Map<String, String[]> getParameterMap(Object request) {
        // The cast is unchecked. The map comes back from the request without being copied, and is
        // null when the call fails.
        return (Map<String, String[]>) ServletRequestAccessor.call(request, "getParameterMap");
    }

    default String getParameter(Object request, String name) {
        return (String) ServletRequestAccessor.call(request, "getParameter", name);
    }

    default String[] getParameterValues(Object request, String name) {
        return (String[]) ServletRequestAccessor.call(request, "getParameterValues", name);
    }

    /** A header of the request, as a connection's request property is. */
    default String getRequestProperty(Object request, String name) {
        return getHeaderValue(request, name);
    }

    /**
     * A non-string attribute value is turned into text with toString; a missing attribute or a
     * failed call gives null.
     */
    default String getAttribute(Object request, String name) {
        Object value = ServletRequestAccessor.call(request, "getAttribute", name);
        return value == null ? null : value.toString();
    }

    @SuppressWarnings("unchecked")
    default Enumeration<String> getAttributeNames(Object request) {
        // A failed call yields an empty enumeration, so callers can iterate without a null check.
        Object names = ServletRequestAccessor.call(request, "getAttributeNames");
        return names == null ? Collections.<String>emptyEnumeration() : (Enumeration<String>) names;
    }

    /**
     * The value travels as the Object argument, so the lookup finds the request's
     * setAttribute(String, Object). A failure is only logged at debug and otherwise goes
     * unnoticed.
     */
    default void setAttribute(Object request, String name, Object value) {
        ServletRequestAccessor.call(request, "setAttribute", name, value);
    }
}
