package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallNaming;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AbstractHttpInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.ExitCallInfo2;
import com.fenvetra.ee.agent.util.reflect.ReflectConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JRubyNetHttpInterceptor
        extends AbstractHttpInterceptor {
    private static Logger logger;

    private static final int interceptorId;
    private static final String interceptorName;
    private static final String interceptorDescription;
    private static final Object[] debugArgs;

    private final ExitCallNaming exitCallHandler = new ExitCallNaming();

    // Encoded string table
    private static final String[] STRINGS;

    static {
        String[] values = new String[17];
        interceptorDescription = fromXorChars(toXorChars(""));
        interceptorName = fromXorChars(toXorChars(""));
        values[0] = fromXorChars(toXorChars(""));
        values[1] = fromXorChars(toXorChars(""));
        values[2] = fromXorChars(toXorChars(""));
        values[3] = fromXorChars(toXorChars(""));
        values[4] = fromXorChars(toXorChars(""));
        values[5] = fromXorChars(toXorChars(""));
        values[6] = fromXorChars(toXorChars(""));
        values[7] = fromXorChars(toXorChars(""));
        values[8] = fromXorChars(toXorChars(""));
        values[9] = fromXorChars(toXorChars(""));
        values[10] = fromXorChars(toXorChars(""));
        values[11] = fromXorChars(toXorChars(""));
        values[12] = fromXorChars(toXorChars(""));
        values[13] = fromXorChars(toXorChars(""));
        values[14] = fromXorChars(toXorChars(""));
        values[15] = fromXorChars(toXorChars(""));
        values[16] = fromXorChars(toXorChars(""));
        STRINGS = values;
        logger = Logger.getLogger(fromXorChars(toXorChars("")));
        interceptorId = FastInterceptorClassRegistry.Id.JRubyNetHttpExitInterceptor.ordinal();
        debugArgs = new Object[] {
            1
        };
    }

    @Override
    protected ExitCallInfo2 createExitInfo(Object arg0, String arg1, String arg2,
            Object[] args) {
        try {
            // extract the url and hostname/port
            Object httpClientRequest = args[1];
            Object httpServerRequest = extractFirstElement(args);
            String url = ReflectiveAccessor.getString(httpClientRequest, STRINGS[2]);
            int port = ReflectiveAccessor.getInt(httpClientRequest, STRINGS[8], 80);
            if (JRubyNetHttpInterceptor.logger.isDebugEnabled()) {
                JRubyNetHttpInterceptor.logger.debug(STRINGS[4] + url + ""
                        + port);
            }
            String uri = "";
            if (httpServerRequest != null) {
                uri = ReflectiveAccessor.getString(httpServerRequest, STRINGS[6]);
            }
            String scheme = ReflectiveAccessor
                    .getBoolean(httpClientRequest, STRINGS[3]) ? STRINGS[5] : STRINGS[1];
            return new ExitCallInfo2(scheme, url, port, uri, "");
        }
        catch (ReflectionException2 e) {
            if (!e.isExpected()) {
                JRubyNetHttpInterceptor.logger.error(STRINGS[7], e);
            }
        }
        return null;
    }

    @Override
    protected void reportEntry(Object objectToInstrument, String targetClass,
            String methodName, Object[] args, Throwable thrown, Object retval,
            TransactionContext context, int classPathDigest) {
        String exitCallName = exitCallHandler.resolveName(context);
        JRubyNetHttpInterceptor.injectDebugValue(exitCallName, args);
    }

    private static Object extractFirstElement(Object[] args) {
        Object httpServerRequest = null;
        if (args.length >= 3 && args[2].getClass().isArray()) {
            Object[] extObjArray = (Object[]) args[2];
            if (extObjArray.length >= 1) {
                httpServerRequest = extObjArray[0];
            }
        }
        return httpServerRequest;
    }

    public static void injectDebugValue(String exitCallName, Object[] args) {
        try {
            injectDebugValues(exitCallName, args);
        }
        catch (ReflectionException2 e) {
            if (!e.isExpected()) {
                JRubyNetHttpInterceptor.logger.error(STRINGS[0], e);
            }
        }
    }

    private static void injectDebugValues(String exitCallName, Object[] args)
            throws ReflectionException2 {
        Object httpServerRequest = extractFirstElement(args);
        if (httpServerRequest != null) {
            Object rubyFacade = args[0];
            Object facadeField = ReflectionUtil.getFieldValue(rubyFacade, STRINGS[14]);
            Object valueHolder = ReflectionUtil.invokeMethod(facadeField, STRINGS[12], ReflectConstants.DECLARED_METHOD,
                JRubyNetHttpInterceptor.debugArgs);
            Object requestAttribute = ReflectiveAccessor.getAttribute(httpServerRequest,
                    STRINGS[15]);
            if (JRubyNetHttpInterceptor.logger.isDebugEnabled()) {
                JRubyNetHttpInterceptor.logger.debug(STRINGS[16]
                        + exitCallName + STRINGS[10] + requestAttribute);
            }
            if (valueHolder != null && requestAttribute != null) {
                ReflectionUtil
                        .invokeMethod(valueHolder, STRINGS[13], ReflectConstants.PUBLIC_METHOD,
                                new Object[] {exitCallName});
                ReflectionUtil.invokeMethod(requestAttribute, STRINGS[9],
                    ReflectConstants.INVOKE_FLAG, new Object[] {STRINGS[11], valueHolder});
            }
        }
    }


    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return interceptorName;
    }

    @Override
    public String getDescription() {
        return interceptorDescription;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    private static char[] toXorChars(String str) {
        char[] c = str.toCharArray();
        if (c.length == 1) {
            c[0] ^= 0x35;
        }
        return c;
    }

    private static String fromXorChars(char[] c) {
        for (int i = 0, len = c.length; i < len; i++) {
            c[i] ^= i % 5 == 0 ? '\u004e' : (i % 5 == 1 ? '\u0003' : (i % 5 == 2 ? '\u0019'
                    : (i % 5 == 3 ? '\u0032' : '\u0035')));
        }
        return new String(c).intern();
    }
}
