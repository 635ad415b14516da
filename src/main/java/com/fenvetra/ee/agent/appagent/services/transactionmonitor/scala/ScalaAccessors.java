/*
 * A stateless singleton that adapts the request accessor interface onto TransactionReflector's
 * static readers; each call fetches the reflector's logger and passes the request through
 * unchanged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestAccessor;

import java.util.Set;

/** Reads a request of the Scala HTTP servers through reflection, with the readers of {@link TransactionReflector}. */
final class ScalaAccessors implements RequestAccessor {
    private static final RequestAccessor accessor = new ScalaAccessors();

    private ScalaAccessors() {
    }

    static RequestAccessor getAccessor() {
        return accessor;
    }

    @Override
    public String getHttpMethod(Object request) {
        return TransactionReflector.getRequestMethod(TransactionReflector.getLogger(), request);
    }

    @Override
    public String getServerName(Object request) {
        return TransactionReflector.getRequestHost(TransactionReflector.getLogger(), request);
    }

    @Override
    public String getRequestUri(Object request) {
        // The request URI is the request's name as the reflector reads it.
        return TransactionReflector.getRequestName(TransactionReflector.getLogger(), request);
    }

    @Override
    public String getHeaderValue(Object request, String name) {
        // Header lookup by name goes through the reflector's named-value reader; header names come
        // back as a set.
        return TransactionReflector.getNamedValue(TransactionReflector.getLogger(), request, name);
    }

    @Override
    public Set<String> getHeaderNames(Object request) {
        return TransactionReflector.getHeaderNames(TransactionReflector.getLogger(), request);
    }
}
