/*
 * Runs on result-set methods bound by JdbcInterceptorRegistrar and reports to JdbcExitTracker.
 * Before each call it ends the tracked exit for the invoked object. After the call it reports any
 * thrown error, finishes the exit when the method returned true, and otherwise records a false
 * flag. Both hooks return at once while JdbcExitTracker.disabled is set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.util.RuntimeFlags;

public class JdbcResultSetInterceptor extends AbstractInterceptor
{
    /**
     * Taken from the registry enum ordinal, so it stays in step with
     * FastInterceptorClassRegistry.Id.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.JDBCResultSetInterceptor.ordinal();
    private static final String name = fromXorChars("".toCharArray());
    private static final String description = fromXorChars("".toCharArray());

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int callId)
    {
        if (JdbcExitTracker.disabled) {
            return null;
        }

        // Returning null means the end hook receives no state from this call.
        JdbcExitTracker.endExit(invokedObject);

        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, int callId)
    {
        int stateEe = RuntimeFlags.stateEe;
        if (JdbcExitTracker.disabled) {
            return;
        }

        // With the flag at zero, a thrown error is reported, the object is marked true, and the
        // method returns before the return value is read.
        if (null != thrown) {
            JdbcExitTracker.reportError(invokedObject, className, methodName, thrown);
            JdbcExitTracker.applyFlag(invokedObject, true);
            if (0 == stateEe)
                return;
        }
        // Casts the result to Boolean, so it relies on the intercepted method returning boolean. A
        // true result finishes the exit and, with the flag at zero, skips the false flag below.
        if (((Boolean)returnValue).booleanValue()) {
            JdbcExitTracker.finishExit(invokedObject, className, methodName);
            if (0 == stateEe)
                return;
        }
        // Reached when the method returned false.
        JdbcExitTracker.applyFlag(invokedObject, false);
    }

    public int getInterceptorId()
    {
        return interceptorId;
    }

    /**
     * Must be true, or onMethodEndTracked would not run for this interceptor.
     */
    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }

    /**
     * Must be true, or returnValue would not carry the boolean result that onMethodEndTracked
     * casts.
     */
    public boolean shouldPassReturnValueToOnMethodEnd()
    {
        return true;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    // Decodes a string masked with a repeating five-key XOR.
    private static String fromXorChars(char[] chars)
    {
        for (int i = 0; i < chars.length; i++) {
            // For example, index 8 gives 8 % 5 = 3, so key 0x47.
            switch (i % 5) {
            case 0:
                chars[i] = ((char)(chars[i] ^ 0x36));
                break;
            case 1:
                chars[i] = ((char)(chars[i] ^ 0x4));
                break;
            case 2:
                chars[i] = ((char)(chars[i] ^ 0x10));
                break;
            case 3:
                chars[i] = ((char)(chars[i] ^ 0x47));
                break;
            default:
                chars[i] = ((char)(chars[i] ^ 0x69));
            }
        }
        return new String(chars).intern();
    }
}
