/*
 * Uses every RequestAccessor default and provides the reflective helpers they share: call invokes
 * a public method looked up by name, and toInt and toSet convert its untyped results. The
 * constructor ignores its arguments, so one accessor serves any request object passed to each
 * method.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.services.bciengine.templates.IHttpServletRequest;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/** Reads a servlet request through the public methods of the servlet API, which the agent does not link against. */
public class ServletRequestAccessor implements RequestAccessor {

    private static final Logger logger = Logger.getLogger(ServletRequestAccessor.class.getName());

    /** The request is read on each call, from the object the call is given. */
    public ServletRequestAccessor(IHttpServletRequest request, Logger requestLogger) {
    }

    /** Calls the public method of the given name taking the given arguments (a String, then an Object); null on failure. */
    static Object call(Object target, String methodName, Object... args) {
        if (target == null) {
            return null;
        }
        // Parameter types come from position, not from the arguments: the first is String and any
        // later one is Object. For example, call(req, "setAttribute", "k", v) looks up
        // setAttribute(String, Object); a method declared with other types is not found, and the
        // result is null.
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = i == 0 ? String.class : Object.class;
        }
        try {
            Method method = target.getClass().getMethod(methodName, types);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug(target.getClass().getName() + "." + methodName, e);
            }
            return null;
        }
    }

    static int toInt(Object value) {
        // Only an Integer counts. Null or any other type gives -1; for example, a Long 5 gives -1,
        // not 5.
        return value instanceof Integer ? ((Integer) value).intValue() : -1;
    }

    static Set<String> toSet(Object names) {
        Set<String> set = new LinkedHashSet<String>();
        if (names instanceof Enumeration) {
            Enumeration<?> e = (Enumeration<?>) names;
            while (e.hasMoreElements()) {
                set.add(String.valueOf(e.nextElement()));
            }
        }
        return set;
    }
}
