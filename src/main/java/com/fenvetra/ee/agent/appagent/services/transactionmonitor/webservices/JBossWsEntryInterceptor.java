/*
 * Tracks entry into an intercepted method through the entry state held by
 * TransactionMonitorService4, so that only the outermost of nested intercepted calls sets and
 * later clears it. onMethodBeginTracked returns Boolean.TRUE only when it flipped the flag to
 * true, and onMethodEndTracked treats that non-null begin state as proof that it owns the reset.
 * The static block fills the name and description once, and the id is the ordinal of the matching
 * registry enum constant.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractTrackedInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;

public class JBossWsEntryInterceptor extends AbstractTrackedInterceptor {
	private static final int interceptorId;
	private static final String interceptorName;
	private static final String interceptorDescription;

	// Decode the XOR-obfuscated description and name.
	static {
		char[] chars = "".toCharArray();
		for (int idx = 0; idx < chars.length; idx++) {
			chars[idx] = (char) (chars[idx] ^ (idx % 5 == 0 ? 19 : idx % 5 == 1 ? 32 : idx % 5 == 2 ? 98 : idx % 5 == 3 ? 43 : 105));
		}
		interceptorDescription = new String(chars).intern();

		chars = "".toCharArray();
		for (int idx = 0; idx < chars.length; idx++) {
			chars[idx] = (char) (chars[idx] ^ (idx % 5 == 0 ? 19 : idx % 5 == 1 ? 32 : idx % 5 == 2 ? 98 : idx % 5 == 3 ? 43 : 105));
		}
		interceptorName = new String(chars).intern();

		interceptorId = FastInterceptorClassRegistry.Id.JBossWSEntryInterceptor.ordinal();
	}

	public Object onMethodBeginTracked(Object target, String className, String methodName, Object[] params, int flags) {
		// A call that starts while the flag is already set leaves it alone and returns null.
		if (!TransactionMonitorService4.getInstance().getEntryState().isInEntry()) {
			TransactionMonitorService4.getInstance().getEntryState().setInEntry(true);

			return Boolean.TRUE;
		}
		return null;
	}

	public void onMethodEndTracked(Object beginState, Object target, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, int flags) {
		// For example, the outer call sets the flag and gets TRUE; an inner call sees it set and
		// gets null, so the inner end does nothing; the outer end then sets it back to false.
		if (beginState != null) {
			TransactionMonitorService4.getInstance().getEntryState().setInEntry(false);
		}
	}

	public int getInterceptorId() {
		return interceptorId;
	}

	public String getName() {
		return interceptorName;
	}

	public String getDescription() {
		return interceptorDescription;
	}
}
