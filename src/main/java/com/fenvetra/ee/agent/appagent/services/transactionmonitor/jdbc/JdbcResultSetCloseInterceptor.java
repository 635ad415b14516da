/*
 * Reports the outcome of an intercepted call to JdbcExitTracker when the call returns. The entry
 * hook does nothing. On exit, a thrown exception is passed to reportError together with the result
 * and the two name strings, and the result is then flagged true. A normal return flags the result
 * false. The exit hook runs only because shouldCallOnMethodEnd returns true.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;

public class JdbcResultSetCloseInterceptor extends AbstractInterceptor
{

    public Object onMethodBeginTracked(Object o, String s, String s1, Object[] objects, int i)
    {
        // There is no per-call state to carry, so the caller return data is always null.
        return null;
    }

    public void onMethodEndTracked(Object o, Object result, String s, String s1, Object[] objects,
            Throwable throwable, Object obj, int i)
    {
        if (null != throwable){
            // The error is reported before the flag is applied, so both calls see the same result
            // object.
            JdbcExitTracker.reportError(result, s, s1, throwable);
            JdbcExitTracker.applyFlag(result, true);
        } else{
            JdbcExitTracker.applyFlag(result, false);
        }
    }

    public int getInterceptorId()
    {
        return INTERCEPTOR_ID;
    }

    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESCRIPTION;
    }

    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }

    public final static int INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.JDBCResultSetCloseInterceptor.ordinal();

    private static final String NAME;

    private static final String DESCRIPTION;

	static {
		// The name and description are built by XORing each character with a key chosen by its
		// position mod 5, then interned.
		char[] chars = toChars("");
		for (int i = 0, n = chars.length; i < n; i++) {
			chars[i] ^= i % 5 == 0 ? 50 : i % 5 == 1 ? 58 : i % 5 == 2 ? 23 : i % 5 == 3 ? 121 : 120;
		}
		NAME = new String(chars).intern();
		chars = toChars("");
		for (int i = 0, n = chars.length; i < n; i++) {
			chars[i] ^= i % 5 == 0 ? 50 : i % 5 == 1 ? 58 : i % 5 == 2 ? 23 : i % 5 == 3 ? 121 : 120;
		}
		DESCRIPTION = new String(chars).intern();
	}

	private static char[] toChars(String s) {
		return s.toCharArray();
	}
}
