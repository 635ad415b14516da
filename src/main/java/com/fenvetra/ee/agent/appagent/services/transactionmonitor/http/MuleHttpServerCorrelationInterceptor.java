/*
 * Starts transactions for HTTP requests received by Mule and links them to correlation data
 * carried on the Mule event. onMethodBeginTracked takes a correlation source, extracts a key
 * through MuleCorrelationUtil and applies it on the TransactionMonitor. It then always delegates
 * to the servlet superclass and packs whether a key was applied into the returned value with
 * FlagEncoder. createEntryPoint fills the HttpRequestWrapper that the context already holds, and
 * attachEntryPoint records that wrapper's request key in the current transaction's collected data.
 * Once the static correlationDisabled flag is set, correlation stays off for every instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation.MuleCorrelationUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletTransactionInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.FlagEncoder;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Interceptor for correlating Mule requests triggered by an incoming HTTP request.
 *
 */
public class MuleHttpServerCorrelationInterceptor extends ServletTransactionInterceptor {

    /**
     * The unique identifier for this interceptor.
     */
    private static final int interceptorId =
            FastInterceptorClassRegistry.Id.MuleHTTPServerCorrelationInterceptor.ordinal();


    /**
     * Index 3 is the name and 0 is the description. Indexes 1 and 2 are log texts for
     * onMethodBeginTracked, and 4 is the collected-data key written by attachEntryPoint.
     */
    private static final String[] encodedStrings = new String[]{
            decodeXorDecode(toXorChars("")),
            decodeXorDecode(toXorChars("")),
            decodeXorDecode(toXorChars("")),
            decodeXorDecode(toXorChars("")),
            decodeXorDecode(toXorChars(""))
    };
    private static final Logger logger = Logger.getLogger(decodeXorDecode(toXorChars("")));
    /**
     * Shared by all instances, including subclass instances. It starts false and is only ever set
     * to true, after key extraction throws ReflectionException2.
     */
    private static boolean correlationDisabled = false;

    @Override
    protected Object getServletRequest(Object[] args) {
        return null;
    }

    @Override
    protected Object getServletResponse(Object[] args) {
        return null;
    }

    @Override
    public Object onMethodBeginTracked(Object fromgListener, String callerClassName, String calledClassName,
                                       Object[] params, int i) {
        boolean correlationKeyFound = false;
        if (!correlationDisabled) {
            Object evt = selectCorrelationSource(fromgListener, params);
            if (evt != null) {
                // Correlation begins as soon as an event exists, before the key is known, so it
                // also begins when extraction fails or yields no key.
                getTransactionMonitor().beginCorrelation();
                String key = null;
                try {
                    key = MuleCorrelationUtil.extractCorrelationKey(evt, logger);
                } catch (ReflectionException2 e) {
                    if (!e.isSuppressed()) {
                        logger.error(encodedStrings[1], e);
                    }
                    // We cannot get the data - we should not keep on trying if there's a problem.
                    correlationDisabled = true;
                }
                // A null key leaves correlationKeyFound false, so the encoded result reports that
                // no key was applied.
                if (key != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(encodedStrings[2] + key);
                    }
                    correlationKeyFound = getTransactionMonitor().applyCorrelationKey(key);
                }
            }
        }

        // The superclass runs whether or not correlation took place, so transaction tracking does
        // not depend on the Mule event being readable.
        Object superRet = super.onMethodBeginTracked(fromgListener, callerClassName, calledClassName, params, i);
        return FlagEncoder.encodeFlag(superRet, correlationKeyFound);
    }

    /**
     * The default source is the first argument. params must be non-null and non-empty, or this
     * throws. Mule34HttpServerCorrelationInterceptor overrides this to read a listener field
     * instead.
     */
    protected Object selectCorrelationSource(Object fromgListener, Object[] params) {
        Object evt = params[0];
        return evt;
    }

    @Override
    protected TransactionContext3 createEntryPoint(TransactionContext startEntryPointContext, Object entityObj, String className, String methodName, Object[] args, int entityCount) {
        if (entityObj == null) {
            return null;
        }
        // Relies on the context already holding an HttpRequestWrapper. That wrapper is initialized
        // and reused here rather than created.
        HttpRequestWrapper serverRequest = (HttpRequestWrapper) startEntryPointContext.findContext(HttpRequestWrapper.class);

        Object evt = selectCorrelationSource(entityObj, args);

        serverRequest.initialize(evt, entityObj);
        return serverRequest;
    }

    @Override
    protected void attachEntryPoint(TransactionContext startEntryPointContext, String string, TransactionContext3 entryPoint) {
        int i = AgentFlags.branchCounter;
        // The cast holds for entry points built by createEntryPoint above, which returns the
        // context's HttpRequestWrapper.
        HttpRequestWrapper serverRequest = (HttpRequestWrapper) entryPoint;
        getTransactionMonitor().getCurrentTransaction().getCollectedData().put(encodedStrings[4], serverRequest.getRequestKey());
        // The shared counter is bumped only when counting is enabled; otherwise the value read
        // into i goes unused.
        if (AgentFlags.counterEnabled) {
            AgentFlags.branchCounter = ++i;
        }
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return encodedStrings[3];
    }

    @Override
    public String getDescription() {
        return encodedStrings[0];
    }

    /**
     * The monitor is fetched from the service on every use instead of being held in a field.
     */
    private TransactionMonitor getTransactionMonitor() {
        return TransactionMonitorService4.getMonitor();
    }


    private static char[] toXorChars(String str) {
        final char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (124 ^ chars[0]);
        }
        return chars;
    }

    private static String decodeXorDecode(final char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 40 : i % 5 == 1 ? 10 : i % 5 == 2 ? 110 : i % 5 == 3 ? 110 : 124));
        }
        return new String(chars).intern();
    }
}
