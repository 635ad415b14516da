/*
 * Reports an HTTP exit call made through an object passed as the fourth argument of the
 * intercepted method. createExitInfo reads a field of that argument reflectively and builds exit
 * info only when the field holds a java.net.URL. reportEntry asks ExitCallNaming for a name
 * derived from the transaction context, then calls a two-String method on the same argument with a
 * fixed key and that name. Name, description, the reflected method name and the log messages are
 * fixed when the class loads; the id comes from the interceptor registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallNaming;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AbstractHttpInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.ExitCallInfo2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitInfoFactory;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.URL;

public class HttpUrlInterceptor extends AbstractHttpInterceptor {
    private static final Logger log;

    private static final int interceptorId;

    /**
     * Failures inside the try block are logged as a warning with the intercepted object instead of
     * being thrown into the instrumented call.
     */
    @Override
    protected void reportEntry(Object a_this, String a_classname, String a_methodName, Object[] a_args, Throwable a_throwable, Object returnObject, TransactionContext a_txContext, int a_timekeeperIndex) {
        // The debug level is read once, so both debug messages in this call follow the same
        // decision.
        boolean isDebugEnabled = log.isDebugEnabled();
        if (isDebugEnabled) {
            log.debug(strings[5] + a_txContext);
        }
        try {
            // encoder is created per interceptor instance in the constructor, so each instance
            // resolves names with its own ExitCallNaming.
            String name = encoder.resolveName(a_txContext);

            // hands the resolved name to the fourth argument through reflection
            ReflectionUtil.invoke(a_args[3], invokeMethodName, paramTypes, new Object[]{strings[3], name});

            if (isDebugEnabled) {
                log.debug(strings[2] + name + "");
            }

        } catch (Throwable t) {
            log.warn(strings[4] + a_this, t);
        }
    }

    /**
     * Returns null, meaning no exit info, in three cases: the fourth argument is null, its field
     * value is not a URL (a null value also fails instanceof), or anything throws, such as a_args
     * having fewer than four elements.
     */
    @Override
    protected ExitCallInfo2 createExitInfo(Object a_this, String a_className, String a_methodName, Object[] a_args) {
        try {
            if (a_args[3] == null) {
                return null;
            } else {
                Object obj = ReflectionUtil.getValue(a_args[3], strings[0]);
                if (!(obj instanceof URL)) {
                    return null;
                }
                return HttpExitInfoFactory.createFromUrl((URL) obj);
            }
        } catch (Throwable t) {
            log.warn(strings[1] + StringUtils.arrayToString(a_args), t);
            return null;
        }
    }

    /**
     * Selects the overload taking two Strings, matching the two-element argument array built in
     * reportEntry.
     */
    private static final Class[] paramTypes = {String.class, String.class};
    private static final String name;
    private final ExitCallNaming encoder;
    private static final String invokeMethodName;
    public static final String description;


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

    public HttpUrlInterceptor() {
        encoder = new ExitCallNaming();
    }

    private static final String[] strings;

    static {
        // Every constant is computed once at class load, and the logger is created last, so
        // nothing in this block may log.
        String[] decoded = new String[6];
        invokeMethodName = decode(prepare(""));
        description = decode(prepare(""));
        name = decode(prepare(""));
        decoded[0] = decode(prepare(""));
        decoded[1] = decode(prepare(""));
        decoded[2] = decode(prepare(""));
        decoded[3] = decode(prepare(""));
        decoded[4] = decode(prepare(""));
        decoded[5] = decode(prepare(""));
        strings = decoded;
        // The id is the ordinal of a registry enum constant, so reordering that enum changes the
        // value returned by getInterceptorId.
        interceptorId = FastInterceptorClassRegistry.Id.WebMethodsTransactionDecorator.ordinal();
        log = Logger.getLogger(decode(prepare("")));
    }

    // Decoding of the XOR-masked string constants.
    private static char[] prepare(String s) {
        // A one-character input gets an extra XOR with the same value decode uses as its fifth
        // key. Longer or empty inputs pass through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x5d;
        }
        return chars;
    }

    /**
     * Each char is XORed in place with one of five keys picked by index mod 5; for example, index
     * 7 gives 7 % 5 = 2 and so uses the third key. The result is interned, so equal constants
     * share one instance.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 81;
                    break;
                default:
                    key = 93;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
