/*
 * Handles HTTP exit calls for a servlet transport by reading request details and writing
 * correlation data through reflection. createExitInfo and reportEntry both start by unwrapping the
 * first call argument with getReflectedTarget. createExitInfo reads a mapper object from the
 * result and takes host, port, resource, query and scheme from it to build an ExitCallInfo2.
 * reportEntry reads a Map from the result and stores the correlation header in it through a
 * reflective two-argument call. Reflection failures are logged and end in a null info or an
 * unchanged request; they are not thrown to the caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class TibcoBWServletInterceptor extends AbstractHttpInterceptor {

    /**
     * The unique identifier for this interceptor.
     */
    private static final int interceptorId =
            FastInterceptorClassRegistry.Id.TibcoBWServletTransportDriverTransactionDecorator.ordinal();
    /**
     * Lookup names and log texts for the methods below. createExitInfo uses indexes 8 to 13,
     * reportEntry uses 0 to 2, 4 and 5, and getReflectedTarget uses 6 and 7. Index 3 is the error
     * text both createExitInfo and reportEntry use.
     */
    private static final String[] encodedStrings = new String[]{
            decodeToString(toXorChars("")),
            decodeToString(toXorChars("")),
            decodeToString(toXorChars("")),
            decodeToString(toXorChars("")),
            decodeToString(toXorChars("")),
            decodeToString(toXorChars("")),
            decodeToString(toXorChars("")),
            decodeToString(toXorChars("")),
            decodeToString(toXorChars("")),
            decodeToString(toXorChars("")),
            decodeToString(toXorChars("")),
            decodeToString(toXorChars("")),
            decodeToString(toXorChars("")),
            decodeToString(toXorChars(""))

    };
    private static final String description = decodeToString(toXorChars(""));
    private static final String name = decodeToString(toXorChars(""));

    private static final Logger logger = Logger.getLogger(decodeToString(toXorChars("")));

    /**
     * Parameter types for the reflective call in reportEntry: a method taking two Object
     * arguments.
     */
    private static final Class[] reflectionParamTypes =
            new Class[]{Object.class, Object.class};

    @Override
    protected ExitCallInfo2 createExitInfo(Object entityObj, String className, String methodName, Object[] args) {
        String HEADER_MAPPER_CLASS = encodedStrings[13];
        String HOST_PROP = encodedStrings[10];
        String PORT_PROP = encodedStrings[9];
        String RESOURCE_PROP = encodedStrings[11];
        String QUERY_PROP = encodedStrings[12];
        String URL_SCHEME_PROP = encodedStrings[8];
        ExitCallInfo2 exitCallInfo2 = null;
        //request generic receiver
        Object req = getReflectedTarget(args[0]);
        // args[0] must exist. A null from getReflectedTarget skips every read, so the method
        // returns null.
        if (req != null) {
            try {
                // header mapper
                Object headerMapper = ReflectionUtil.getValue(req, HEADER_MAPPER_CLASS);
                String host = (String) ReflectionUtil.getValue(headerMapper, HOST_PROP);
                // If the port value is null, unboxing it throws NullPointerException, which the
                // generic catch below logs.
                int port = ((Integer) ReflectionUtil.getValue(headerMapper, PORT_PROP)).intValue();
                String resourceName = (String) ReflectionUtil.getValue(headerMapper, RESOURCE_PROP);
                String queryString = (String) ReflectionUtil.getValue(headerMapper, QUERY_PROP);
                String scheme = (String) ReflectionUtil.getValue(headerMapper, URL_SCHEME_PROP);
                // Built only after all five reads succeed, so any failure leaves the result null.
                exitCallInfo2 =
                        new ExitCallInfo2(scheme, host, port, resourceName, queryString);
            } catch (ReflectionException2 e) {
                if (!e.isSuppressed()) {
                    logger.error(encodedStrings[3], e);
                }
            } catch (Exception e) {
                // Catches non-reflection failures, such as a wrong cast or null unboxing, so they
                // end here with a log entry.
                logger.error(encodedStrings[3], e);
            }
        }

        return exitCallInfo2;
    }

    @Override
    protected void reportEntry(Object entityObj, String className, String methodName, Object[] args, Throwable throwable, Object retObj, TransactionContext startEntryPointContext, int entityCount) {
        String HEADER_MAPPER_CLASS = encodedStrings[5];
        String CORRELATION_HEADER_MAPPER_METHOD = encodedStrings[1];
        String CORRELATION_HEADER_KEY = encodedStrings[4];
        Object req = getReflectedTarget(args[0]);
        if (req != null) {
            try {
                // header mapper
                Map headerMapper = (Map) ReflectionUtil.getValue(req, HEADER_MAPPER_CLASS);
                if (headerMapper != null) {
                    // Without a context, the call below is still made, with an empty correlation
                    // header as the value.
                    String headerVal =
                            startEntryPointContext != null ?
                                    ExitCallCorrelator.correlationHeader(startEntryPointContext, startEntryPointContext.getCurrentNode()) :
                                    ExitCallCorrelator.emptyCorrelationHeader();
                    ReflectionUtil.invokeMethod(headerMapper, CORRELATION_HEADER_MAPPER_METHOD, reflectionParamTypes,
                            new Object[]{CORRELATION_HEADER_KEY, headerVal});
                    if (logger.isDebugEnabled()) {
                        logger.debug(encodedStrings[0] + headerVal);
                    }
                }
                // Returning here, after a write or when the map is null, skips the final debug
                // message. That message is logged only when no request object was found, or when
                // the generic catch falls through.
                return;
            } catch (ReflectionException2 e) {
                if (!e.isSuppressed()) {
                    logger.error(encodedStrings[3], e);
                }
                return;
            } catch (Exception e) {
                logger.error(encodedStrings[3], e);
                // With AgentFlags.branchGuard set, execution falls through to the debug message
                // below instead of returning.
                if (!AgentFlags.branchGuard) {
                    return;
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[2]);
        }
    }

    /**
     * Reads a fixed field from the argument. On a reflection failure it logs unless the failure is
     * suppressed and returns null, which both callers treat as nothing to do.
     */
    private Object getReflectedTarget(Object arg) {
        String REQUEST_GENERIC_R_FIELD = encodedStrings[6];
        Object req = null;
        try {
            req = ReflectionUtil.getValue(arg, REQUEST_GENERIC_R_FIELD);
        } catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                logger.error(encodedStrings[7], e);
            }
        }
        return req;
    }


    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Only a one-character literal gets an extra XOR with a fixed key before decodeToString runs.
     */
    private static char[] toXorChars(String str) {
        final char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (51 ^ chars[0]);
        }
        return chars;
    }

    /**
     * XORs each char in place with a key chosen by its index modulo 5 and interns the resulting
     * String.
     */
    private static String decodeToString(final char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 72 : i % 5 == 1 ? 17 : i % 5 == 2 ? 1 : i % 5 == 3 ? 114 : 51));
        }
        return new String(chars).intern();
    }

}
