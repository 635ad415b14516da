/*
 * Records an outgoing HTTP client call as an exit call and tags it for correlation. createExitInfo
 * parses the first call argument as a URL and builds the exit record from it. reportEntry resolves
 * a correlation value from the transaction context and passes it to the client object through a
 * reflective two-String call. Both are overrides of AbstractHttpInterceptor, which decides when
 * each one runs. All names, descriptions and log texts are made by decode while the class is
 * initialized.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallNaming;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AbstractHttpInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.ExitCallInfo2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitInfoFactory;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.MalformedURLException;
import java.net.URL;

public class WebMethodsHttpClientInterceptor extends AbstractHttpInterceptor {
    public static final String description;

    /**
     * Name of the method that reportEntry invokes reflectively on the origin object, with the two
     * String parameters in argTypes.
     */
    public static final String headerName;

    static {
        description = decode(toChars(""));
        headerName = decode(toChars(""));
    }

    /**
     * Ordinal of the registry enum constant, so its value changes if constants are added or
     * reordered before it in that enum.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.WebMethodsHTTPClientInterceptor.ordinal();
    public static final Logger logger = Logger.getLogger(decode(toChars("")));
    /**
     * Parameter types for the header call: the fixed string lookupStrings[2] followed by the
     * resolved correlation value.
     */
    public static final Class argTypes[] = {String.class, String.class};
    /**
     * Per-instance helper that turns a transaction context into the correlation value sent in
     * reportEntry.
     */
    private final ExitCallNaming correlator = new ExitCallNaming();

    // Converts the encoded text to chars; very short values get their first char unmasked here.
    private static char[] toChars(String s) {
        char[] cArr = s.toCharArray();
        // For a one-char input c, decode then applies key 83 at index 0, so the stored char is c ^
        // 28 ^ 83.
        if (cArr.length == 1) {
            cArr[0] = (char)(28 ^ cArr[0]);
        }
        return cArr;
    }

    // Decodes with a repeating five-char XOR key.
    private static String decode(char[] cArr) {
        // cArr2 aliases the argument, so the caller's array is rewritten in place; interning makes
        // equal results share one String instance.
        char[] cArr2 = cArr;
        for (int i = 0; i < cArr2.length; ++i) {
            int key;
            switch (i % 5) {
                case 0: key = 83; break;
                case 1: key = 103; break;
                case 2: key = 82; break;
                case 3: key = 105; break;
                default: key = 28;
            }
            cArr2[i] = (char) (cArr2[i] ^ key);
        }
        return new String(cArr2).intern();
    }

    @Override
    protected ExitCallInfo2 createExitInfo(Object theOrigin, String theHost, String theMethod, Object[] args) {
        // A null origin gives no exit record.
        if (theOrigin == null) {
            return null;
        }

        // args must have at least one element; an empty array throws
        // ArrayIndexOutOfBoundsException here.
        Object obj = args[0];

        if (obj != null) {
            try {
                URL url = new URL(obj.toString());
                return HttpExitInfoFactory.create(url);
            } catch (MalformedURLException ex) {
                // A malformed value is logged together with its text and exception, only at debug
                // level.
                if (logger.isDebugEnabled())
                    logger.debug(lookupStrings[1] + obj, ex);
                if (!RuntimeFlags.flagTf)
                    return null;
            }
        }

        // Reached when the first argument is null; an info message is logged and no exit record is
        // made.
        logger.info(lookupStrings[0]);

        return null;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getName() {
        return lookupStrings[6];
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    private static final String[] lookupStrings = new String[7];
    static {
        lookupStrings[0] = decode(toChars(""));
        lookupStrings[1] = decode(toChars(""));
        lookupStrings[2] = decode(toChars(""));
        lookupStrings[3] = decode(toChars(""));
        lookupStrings[4] = decode(toChars(""));
        lookupStrings[5] = decode(toChars(""));
        lookupStrings[6] = decode(toChars(""));
    }

    @Override
    protected void reportEntry(Object theOrigin, String theHost, String theMethod, Object[] args, Throwable ex, Object retval, TransactionContext context, int exitcall) {
        // Read once, so both debug messages below depend on the same logger state.
        boolean isDebug = logger.isDebugEnabled();

        if (isDebug) {
            logger.debug(lookupStrings[3] + context);
        }

        try {
            String header = correlator.resolveName(context);

            // The origin object must expose the headerName method taking two Strings; otherwise
            // ReflectionUtil fails with ReflectionException2.
            ReflectionUtil.invokeMethodWithArgs(theOrigin, headerName, argTypes, new Object[] {lookupStrings[2], header});

            if (isDebug) {
                logger.debug(lookupStrings[4] + header + "");
            }
        } catch(ReflectionException2 ex2) {
            // Reflection failures are only logged, never rethrown, so the traced call goes on
            // untouched; silent failures are not logged at all.
            if (!ex2.isSilent()) {
                logger.error(lookupStrings[5], ex2);
            }
        }
    }
}
