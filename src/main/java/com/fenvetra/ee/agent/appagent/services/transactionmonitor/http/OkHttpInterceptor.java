/*
 * Intercepts an outgoing call and, on entry, writes the current transaction name into the outgoing
 * request, then hands a container read from that request to the intercepted object. reportEntry
 * takes the request from the second call argument and reads an inner object from one of its
 * fields. It calls a two-String method on that inner object with a fixed key and the resolved
 * name, then copies another of its fields onto the invoked object, all by reflection. The
 * interceptor builds no exit info, is never asynchronous, skips nothing and samples every call.
 * Reflection errors are logged, never rethrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallNaming;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class OkHttpInterceptor extends AbstractHttpInterceptor {

    private static final Logger logger = Logger.getLogger(decode(toChars("")));
    private static final int interceptorId = FastInterceptorClassRegistry.Id.OkHttpTransactionDecorator.ordinal();
    private static final String name = decode(toChars(""));
    private static final String description = decode(toChars(""));
    private static final String requestField = decode(toChars(""));
    private static final String headerFieldName = decode(toChars(""));
    private static final String setMethodName = decode(toChars(""));
    private static final String getterName = decode(toChars(""));
    /**
     * Read once per instance, so raising the log level later does not turn on debug output for an
     * interceptor that already exists.
     */
    private boolean debugEnabled = logger.isDebugEnabled();
    private final ExitCallResolver transactionNamer = new ExitCallNaming();
    private static final String[] strings=new String[] {
    	decode(toChars("")),decode(toChars("")),
    	decode(toChars("")),
    	decode(toChars("")),
    	decode(toChars("")),
    };
    /**
     * Parameter types used to find the method by reflection; it must take exactly two String
     * arguments.
     */
    private static final Class[] setMethodParamTypes = new Class[]{String.class, String.class};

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

    @Override
    protected ExitCallInfo2 createExitInfo(Object invokedObject, String className, String methodName, Object[] params) {
        // No exit info object is built here; all of this interceptor's work happens in
        // reportEntry.
        return null;
    }

    @Override
    protected void reportEntry(Object invokedObject, String className, String methodName, Object[] params, Throwable exitInfo, Object result, TransactionContext tx, int entrySequenceId) {
        if (debugEnabled) {
            logger.debug(strings[4] + tx);
        }

        // The request is expected in the second argument; with a null or shorter array nothing is
        // written and only the closing debug message runs.
        if (params != null && params.length > 1) {
            Object httpRequestObject = params[1];
            try {
                Object field = ReflectionUtil.readField(httpRequestObject, requestField);
                String txName;
                if (tx != null) {
                    txName = transactionNamer.resolveName(tx);
                } else {
                    // Without a transaction the namer's own getName value is used, so a name is
                    // written even outside a transaction.
                    txName = transactionNamer.getName();
                }
                // Calls the method named by setMethodName on the inner object, passing the fixed
                // key in strings[3] and the transaction name as the value.
                ReflectionUtil.invokeMethod(field, setMethodName, setMethodParamTypes, new Object[]{strings[3], txName});
                // Reads the field named by getterName from the same inner object and stores the
                // value in the invoked object's field named by headerFieldName.
                Object headers = ReflectionUtil.readField(field, getterName);
                ReflectionUtil.setField(invokedObject, headerFieldName, headers, false);
                if (debugEnabled) {
                    logger.debug(strings[0] + txName +"");
                }
            } catch (ReflectionException2 e) {
                // Recoverable failures are dropped without logging; any other failure is logged at
                // warn level together with the invoked object, and the call goes on.
                if (!e.isRecoverable()) {
                    logger.warn(strings[2] + invokedObject, e);
                }
            }
            // When exitFlowFlag is false the method returns here, so the closing debug message
            // runs only on the short-argument path or when the flag is set.
            if (!RuntimeFlags.exitFlowFlag) {
                return;
            }
        }
        logger.debug(strings[1]);
    }

    /**
     * This fixed answer, together with the two methods below, makes every call synchronous, never
     * skipped and always sampled, whatever the sequence id.
     */
    protected boolean isAsync() {
        return false;
    }

    protected boolean isSkipped(int entrySequenceId) {
        return false;
    }

    protected boolean shouldSample(int entrySequenceId){
        return true;
    }

    /**
     * Copies the literal into a new array; a one-character array is XORed with a fixed value
     * before decode runs.
     */
    private static char[] toChars(String s) {
        char ac[] = s.toCharArray();
        if (ac.length == 1) {
            ac[0] ^= 0x20;
        }
        return ac;
    }    private static String decode(char ac[]) {
        // Each character is XORed in place with one of five fixed characters chosen by its index
        // modulo 5, and the result is interned.
        for (int i1 = 0; i1 < ac.length;) {
            int j1 = i1;
            char c1 = ac[j1];
            switch (i1 % 5) {
                default:
                    c1 = (char) ((char) c1 ^ '\u0020');
                    break;
                case 0:
                    c1 = (char) ((char) c1 ^ 'S');
                    break;
                case 1:
                    c1 = (char) ((char) c1 ^ ',');
                    break;
                case 2:
                    c1 = (char) ((char) c1 ^ 'Y');
                    break;
                case 3:
                    c1 = (char) ((char) c1 ^ '\024');
                    break;
            }
            ac[j1] = c1;
            i1++;
        }
        return (new String(ac)).intern();
    }
}
