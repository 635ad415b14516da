/*
 * Lets interceptors of a client whose calls take a target host object and a request object build
 * the call's target by reflection: scheme, host and port come from the host object, and the path
 * from the request line's URI.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResolver;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.logging.AgentLogger;

/** Base of the interceptors of the version 4 HTTP client, whose calls name a target host and a request. */
public abstract class AbstractHttp4Interceptor extends AbstractHttpInterceptor2 {

    protected AbstractHttp4Interceptor(AgentLogger agentLogger, ExitCallResolver exitCallNaming) {
        super(agentLogger, exitCallNaming);
    }

    /** The call to the target host (scheme, name and port) with the request's URI. */
    protected ExitCallInfo2 createExitCallInfo(Object target, Object request) {
        String scheme = ReflectionUtil.callStringMethod(target, "getSchemeName");
        String host = ReflectionUtil.callStringMethod(target, "getHostName");
        Object port = ReflectionUtil.invokeMethod(target, "getPort");
        return new ExitCallInfo2(scheme, host, port instanceof Integer ? ((Integer) port).intValue() : -1,
                resolveUri(request), null);
    }

    /** The URI the request line of the request names, or null when it names none. */
    protected String resolveUri(Object request) {
        if (request == null) {
            return null;
        }
        try {
            Object requestLine = ReflectionUtil.invokeMethod(request, "getRequestLine");
            return requestLine == null ? null : ReflectionUtil.callStringMethod(requestLine, "getUri");
        } catch (ReflectionException2 e) {
            getLogger().debug("no request line on " + request.getClass().getName(), e);
            return null;
        }
    }
}
