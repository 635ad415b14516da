/*
 * Works only through reflection and java.net.URI, so it serves any client library whose request
 * exposes a URI getter or a two-string header setter. createExitCall tries each argument, then the
 * invoked object, until one yields a target; addCorrelationHeader sets the header through the
 * first setter the request has.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.URI;

/**
 * Reads the target of an outgoing HTTP call from the request object of a client library, and adds the correlation
 * header to that request, through the methods the client libraries name alike.
 */
public final class HttpExitInfoHelper {
    private static final String[] URI_GETTERS = {"getUri", "getURI", "getUrl"};
    private static final String[] HEADER_SETTERS = {"setHeader", "setRequestHeader", "addHeader", "header"};
    private static final Class[] TWO_STRINGS = {String.class, String.class};

    private HttpExitInfoHelper() {
    }

    /** The target of the call made with the request among the arguments, or else with the invoked object. */
    public static ExitCallInfo2 createExitCall(Logger log, Object invokedObject, Object[] params) {
        if (params != null) {
            // Arguments are tried in order and the first that yields a target wins, so an earlier
            // argument shadows a later request.
            for (Object param : params) {
                ExitCallInfo2 info = createExitCallInfo(log, param);
                if (info != null) {
                    return info;
                }
            }
        }
        return createExitCallInfo(log, invokedObject);
    }

    /** The target of the call the request (a URI, a URL or an object that answers one) is made to, or null. */
    public static ExitCallInfo2 createExitCallInfo(Logger log, Object request) {
        if (request == null) {
            return null;
        }
        Object target = request;
        // URIs, URLs and strings are taken as the address itself; anything else must answer one of
        // URI_GETTERS through invokeFirst.
        if (!(request instanceof URI) && !(request instanceof java.net.URL) && !(request instanceof CharSequence)) {
            try {
                target = ReflectionUtil.invokeFirst(request, URI_GETTERS);
            } catch (ReflectionException2 e) {
                return null;
            }
        }
        if (target == null) {
            return null;
        }
        try {
            URI uri = URI.create(target.toString());
            return new ExitCallInfo2(uri.getScheme(), uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery());
        } catch (IllegalArgumentException e) {
            if (log.isDebugEnabled()) {
                log.debug("not a URI: " + target, e);
            }
            return null;
        }
    }

    /** Adds the correlation header with the value to the request the invoked object sends. */
    public static void recordExit(Logger log, Object invokedObject, String value) {
        addCorrelationHeader(log, invokedObject, value);
    }

    /** Adds the correlation header with the value to the request, through the first header setter it has. */
    public static void addCorrelationHeader(Logger log, Object request, String value) {
        if (request == null || value == null) {
            return;
        }
        // Every setter is called with the header name and the value as two strings.
        Object[] args = {CorrelationHeaders.HEADER_NAME_ARGS[0], value};
        for (String setter : HEADER_SETTERS) {
            try {
                ReflectionUtil.invokeMethod(request, setter, TWO_STRINGS, args);
                return;
            } catch (ReflectionException2 e) {
                // Only a missing setter moves on to the next name; any other failure ends the
                // search.
                if (!e.isNoSuchMember()) {
                    log.debug("cannot set the correlation header on " + request.getClass().getName(), e);
                    return;
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("no header setter on " + request.getClass().getName());
        }
    }
}
