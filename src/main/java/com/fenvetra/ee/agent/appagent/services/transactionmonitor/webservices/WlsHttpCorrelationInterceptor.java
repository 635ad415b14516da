/*
 * HTTP exit-call interceptor for connections handled as HttpURLConnection that adds a correlation
 * header to an inner connection reached by reflection. createExitInfo derives the exit-call info
 * from the connection's URL. reportEntry fetches the inner connection through a getter and calls a
 * two-String setter on it with a header name and the correlation value. The interceptor never
 * finishes the exit call, and snapshots are turned off.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AbstractHttpInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.ExitCallInfo2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitInfoFactory;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.HttpURLConnection;

public class WlsHttpCorrelationInterceptor extends AbstractHttpInterceptor {
    /**
     * Taken from the registry enum's ordinal, so it shifts if that enum's constants are reordered.
     */
    private static final int interceptorId;

    static {
        interceptorId = FastInterceptorClassRegistry.Id.WLSHTTPCorrelationInterceptor.ordinal();
    }

    private static final String[] strings;

    static {
        // Assigns final fields declared further down; Java allows a simple-name assignment before
        // the declaration, though not a read.
        int strCount = 4;
        String[] temp = new String[strCount];
        int i = 0;
        headerSetterName = decodeString(toXorChars(""));
        description = decodeString(toXorChars(""));
        name = decodeString(toXorChars(""));
        getterName = decodeString(toXorChars(""));
        temp[i++] = decodeString(toXorChars(""));
        temp[i++] = decodeString(toXorChars(""));
        temp[i++] = decodeString(toXorChars(""));
        temp[i++] = decodeString(toXorChars(""));
        strings = temp;
        log = Logger.getLogger(decodeString(toXorChars("")));
    }

    private static final String name;
    public static final String description;
    public static final String headerSetterName;
    public static final String getterName;
    static Logger log;
    /**
     * Parameter types for the header setter: header name, then header value.
     */
    public static final Class[] parameterTypes = {String.class, String.class};

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    protected boolean shouldFinish(TransactionNode txInfo) {
        // Always false, so this interceptor never ends the exit call itself.
        return false;
    }

    @Override
    protected ExitCallInfo2 createExitInfo(
            Object param1,
            String param2,
            String param3,
            Object[] param4) {
        int counter = RuntimeFlags.callCounter;
        // Assumes param1 is an HttpURLConnection, since any other type throws ClassCastException;
        // the exit info comes from its URL only.
        ExitCallInfo2 info = HttpExitInfoFactory.fromUrl(((HttpURLConnection) param1).getURL());
        if (RuntimeFlags.primaryToggle) {
            counter++;
            RuntimeFlags.callCounter = counter;
        }
        return info;
    }

    @Override
    protected void reportEntry(
            Object instance,
            String className,
            String method,
            Object[] params,
            Throwable throwable,
            Object returnValue,
            TransactionContext txContext,
            int param6) {
        int counter = RuntimeFlags.callCounter;
        if (log.isDebugEnabled())
            log.debug(strings[2] + txContext);
        try {
            Object con = instance;

            // Reads the inner connection through a getter looked up on the instance's runtime
            // class.
            Object wlHttpCon = ReflectionUtil.invokeOnClass(con.getClass(), con, getterName, true);
            // Without a transaction an empty correlation header is built instead, so the setter is
            // still called.
            String correlationHeader = txContext != null
                    ? ExitCallCorrelator.correlationHeader(txContext, txContext.getCurrentExitNode())
                    : ExitCallCorrelator.emptyCorrelationHeader();

            // A null inner connection means no header is set, and nothing is logged for it.
            if (wlHttpCon != null) {
                ReflectionUtil.invokeWithArgs(wlHttpCon, headerSetterName, parameterTypes, new Object[]{strings[3], correlationHeader});
                if (log.isDebugEnabled())
                    log.debug(strings[1] + correlationHeader + "");
            }
        } catch (Throwable t) {
            log.warn(strings[0] + t.getMessage(), t);
        }
        if (counter != 0) {
            RuntimeFlags.primaryToggle = !RuntimeFlags.primaryToggle;
        }
    }

    @Override
    protected boolean isSnapshotSupported() {
        // Snapshots are neither supported nor enabled for this interceptor.
        return false;
    }

    @Override
    protected boolean isSnapshotEnabled() {
        return false;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * An input of exactly one char gets an extra XOR with 3 before decodeString; inputs of other
     * lengths are unchanged.
     */
    private static char[] toXorChars(String input) {
        char[] maskedString = input.toCharArray();
        if (maskedString.length == 1) {
            maskedString[0] = (char) (maskedString[0] ^ 3);
        }
        return maskedString;
    }

    /**
     * XORs each char in place with a five-position cycling key and interns the result.
     */
    private static String decodeString(char[] encodedChars) {
        int len = encodedChars.length;
        for (int i = 0; i < len; i++) {
            encodedChars[i] = (char) (encodedChars[i] ^ mask(i));
        }

        return new String(encodedChars).intern();
    }

    /**
     * Key by i % 5: 49, 78, 5, 112, then 3 for remainder 4; for example position 3 uses 112.
     */
    private static int mask(int i) {
        switch (i % 5) {
            case 0:
                return 49;
            case 1:
                return 78;
            case 2:
                return 5;
            case 3:
                return 112;
        }

        return 3;
    }

}
