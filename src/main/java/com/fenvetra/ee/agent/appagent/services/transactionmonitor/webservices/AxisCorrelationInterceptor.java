/*
 * Adds correlation data to outgoing Axis HTTP requests. reportEntry appends a header to the
 * StringBuffer passed as the call's fourth argument, using the transaction's current exit node, or
 * an empty header when there is no transaction context. createExitInfo builds the exit-call
 * details from the URL, host and port arguments at indexes 2, 4 and 5. The name, description and
 * interceptor id are set once per class and returned by the getters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AbstractHttpInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.ExitCallInfo2;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.URL;

/**
 * Appends the correlation header to outgoing Axis HTTP web service requests.
 */
public class AxisCorrelationInterceptor extends AbstractHttpInterceptor
{

    private static final String name;


    public static final String description;
    private static final String[] labels = new String[]  {decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask(""))};

    /**
     * Taken from the enum constant's ordinal, so reordering that enum changes this id.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.AxisHTTPCorrelationInterceptor.ordinal();
    private static Logger log = Logger.getLogger(decode(unmask("")));

    static {
        name = decode(unmask(""));
        description = decode(unmask(""));
    }
     @Override
    protected void reportEntry(Object r, String className, String methodName, Object[] args,
                                     Throwable t, Object rv, TransactionContext txCtx, int index) {
        // Relies on the intercepted method's argument layout; a different signature fails here
        // with a cast or index exception.
        StringBuffer buffer = (StringBuffer) args[3];
        String correlation = txCtx != null ?
                ExitCallCorrelator.correlationHeader(txCtx, txCtx.getCurrentExitNode()) :
                ExitCallCorrelator.emptyCorrelationHeader();
        // The header is written as four pieces in a fixed order, with the correlation value third.
        buffer.append(labels[3]).append(labels[2]).append(correlation).append(labels[0]);

        if (log.isDebugEnabled()) {
            log.debug(labels[1] + correlation);
        }
    }

    @Override
    protected ExitCallInfo2 createExitInfo(Object r, String className, String methodName, Object[] args) {
        // Host and port come from their own arguments rather than from the URL, which supplies
        // only protocol, path and query; a null port argument fails at unboxing.
        String hostName = (String)args[4];
        int port = ((Integer)args[5]).intValue();
        URL url = (URL)args[2];
        return new ExitCallInfo2(url.getProtocol(), hostName, port, url.getPath(), url.getQuery());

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
    public int getInterceptorId() {
        return interceptorId;
    }

    // First step of decoding an obfuscated string constant.
    private static char[] unmask(String s) {
        char[] cs = s.toCharArray();
        // The same two-step scheme as decode below, but with this class's own keys.
        if (cs.length == 1) {
            cs[0] ^= 0x25;
        }
        return cs;
    }

    // Second step of decoding an obfuscated string constant.
    private static String decode(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 37;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }

}
