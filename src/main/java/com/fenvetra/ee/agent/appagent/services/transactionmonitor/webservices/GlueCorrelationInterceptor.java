/*
 * Tracks an outgoing HTTP call as an exit call and stamps it with a correlation header.
 * createExitInfo reads a request object from a field of the intercepted instance, then pulls host,
 * port and path from it by reflection, pairing them with the current transaction's request GUID in
 * an ExitCallInfo2. reportEntry reads a handler object from another field of the same instance and
 * invokes a two-String method on it with a header name and a value built from the transaction
 * context. Every reflected field and method name, and every log prefix, is produced by decode at
 * class initialization.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AbstractHttpInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.ExitCallInfo2;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class GlueCorrelationInterceptor extends AbstractHttpInterceptor {

    static Logger log = Logger.getLogger(decode(prepare("")));
    private static final String name = decode(prepare(""));
    public static final String description = decode(prepare(""));
    /**
     * Tied to the enum constant's position, so reordering that enum changes the id that
     * getInterceptorId reports.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.GlueHTTPCorrelationInterceptor.ordinal();

    /**
     * Indexes used below: 0 and 2 prefix the warnings for the two methods' failures, 1, 4 and 5
     * prefix debug output, and 3 is the header name passed to the setter.
     */
    private static final String[] strings = new String[]{decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare(""))};
    public static final String portField = decode(prepare(""));
    public static final String hostField = decode(prepare(""));
    public static final String setHeaderMethod = decode(prepare(""));
    public static final String handlerField = decode(prepare(""));
    public static final String pathField = decode(prepare(""));
    public static final String requestField = decode(prepare(""));
    /**
     * Parameter signature used to find setHeaderMethod; the target method must take exactly two
     * Strings.
     */
    public static final Class[] PARAM_TYPES = {String.class, String.class};

    @Override
    protected ExitCallInfo2 createExitInfo(Object object, String classNameD, String method, Object[] params) {
        ExitCallInfo2 exitCall;
        try {
            String host = "";
            String path = "";
            int port = 0;

            Object thisObj = object;
            Object request = ReflectionUtil.getFieldValue(thisObj.getClass(), thisObj, requestField);

            // Host
            host = (String) ReflectionUtil.getValue(request, hostField);

            // Port
            port = (Integer) ReflectionUtil.getValue(request, portField);

            // Path
            path = (String) ReflectionUtil.getValue(request, pathField);

            TransactionContext2 txContext = TransactionMonitorService4.getInstance().getCurrentTransaction();

            // A null context and a context without a GUID both lead to the branch that passes an
            // empty GUID.
            String requestGuid = txContext != null ? txContext.getRequestGuid() : null;
            if (requestGuid != null) {
                exitCall = new ExitCallInfo2(path, host, port, request, requestGuid);
                if (log.isDebugEnabled()) {
                    log.debug((strings[1] + exitCall.getSummary()));
                }
            } else {
                exitCall = new ExitCallInfo2(path, host, port, request, "");
            }
        } catch (ReflectionException2 e) {
            // Expected reflection failures stay silent; any other is logged together with the
            // intercepted object.
            if (!e.isExpected()) {
                log.warn((strings[0] + object), e);
            }
            // Any reflection failure still yields a non-null, all-empty result with port 0, so
            // callers need no null check.
            exitCall = new ExitCallInfo2("", "", 0, "", "");
        }

        return exitCall;
    }

    @Override
    protected void reportEntry(Object obj, String clsNm, String mthdNm, Object[] params, Throwable t, Object retvl,
                               TransactionContext txCtx, int exCallIndex) {

        if (log.isDebugEnabled()) {
            log.debug((strings[5] + txCtx));
        }

        String correlationHeader;

        Object theObj = obj;
        Object theField = null;

        try {
            // The handler held by the intercepted instance is the object that receives the header.
            theField = ReflectionUtil.getFieldValue(theObj.getClass(), theObj, handlerField);

            if (txCtx != null) {
                // The value is derived from the context and its current exit node, which links
                // this header to the exit call being made.
                String correlationGuid = ExitCallCorrelator.correlationHeader(txCtx, txCtx.getCurrentExitNode());
                correlationHeader = correlationGuid;
            } else {
                // Without a transaction a header is still set, carrying the empty correlation
                // value.
                correlationHeader = ExitCallCorrelator.emptyCorrelationHeader();
            }

            ReflectionUtil.invoke(theField, setHeaderMethod, PARAM_TYPES, new Object[]{strings[3], correlationHeader});

            if (log.isDebugEnabled()) {
                log.debug((strings[4] + correlationHeader + ""));
            }

        } catch (Throwable e) {
            log.warn((strings[2] + e.getMessage()), e);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    // Applies the single-character adjustment before decoding.
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x28;
        }
        return chars;
    }

    // Decodes an XOR-obfuscated string constant.
    private static String decode(char[] chars) {
        // Each character is XORed with a key chosen by its index mod 5, cycling 36, 78, 74, 103,
        // 40, so index 5 reuses 36; applying the same routine twice restores the input.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning lets equal results share one String instance.
        return new String(chars).intern();
    }
}
