/*
 * At the start of an intercepted call, reads a SOAP action from the first parameter through two
 * reflective method calls and stores it on the current TransactionContext2, if one exists. It
 * tells the engine to pass parameters to the begin callback but not to call the end callback or
 * pass return values, so all work happens in onMethodBeginTracked. The static block sets the name,
 * description, log texts and logger category, and the id is the ordinal of a registry enum
 * constant.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractTrackedInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SoapActionInterceptor extends AbstractTrackedInterceptor {
	private static final String interceptorName;
	private static final String interceptorDescription;
	private static final Logger log;
	private static final int interceptorId;
	/**
	 * Indexes 0 and 2 are the method names invoked by extractSoapAction, 1 is its warning text and
	 * 3 the debug prefix.
	 */
	private static final String[] decodedStrings;

	static {
		String[] decoded = new String[4];

		interceptorName = decodeString(decodeChars(""));
		interceptorDescription = decodeString(decodeChars(""));
		decoded[0] = decodeString(decodeChars(""));
		decoded[1] = decodeString(decodeChars(""));
		decoded[2] = decodeString(decodeChars(""));
		decoded[3] = decodeString(decodeChars(""));
		decodedStrings = decoded;

		log = Logger.getLogger(decodeString(decodeChars("")));
		interceptorId = FastInterceptorClassRegistry.Id.GlueJavaToSOAPCallInterceptor.ordinal();
	}

	public Object onMethodBeginTracked(Object target, String className, String methodName, Object[] params, int flags) {
		TransactionContext2 txCtx = TransactionMonitorService4.getInstance().getTransactionContext();
		// With no transaction context nothing is read or recorded; params[0] is available because
		// shouldPassParamsToOnMethodBegin returns true.
		if (txCtx != null) {
			String action = extractSoapAction(params[0]);
			txCtx.setSoapAction(action);
			// The guard skips building the debug string when debug logging is off.
			if (log.isDebugEnabled()) {
				log.debug(decodedStrings[3] + action);
			}
		}
		// Returns a null begin state because there is no end callback and nothing to undo.
		return null;
	}

	/**
	 * Invokes the first method on the call context to get a message, then the second method on
	 * that message, and returns its toString; a null message gives an empty string, and a
	 * reflective failure gives an empty string after a warning unless the exception is marked
	 * expected.
	 */
	String extractSoapAction(Object callContext) {
		try {
			Object msg = ReflectionUtil.invokeMethod(callContext, decodedStrings[0]);
			if (msg == null) {
				return "";
			}
			return ReflectionUtil.invokeMethod(msg, decodedStrings[2]).toString();
		} catch (ReflectionException2 ex) {
			if (!ex.isExpected()) {
				log.warn(decodedStrings[1], ex);
			}
		}
		return "";
	}

	/**
	 * Left empty because shouldCallOnMethodEnd returns false.
	 */
	public void onMethodEndTracked(Object beginState, Object target, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, int flags) {
	}

	public int getInterceptorId() {
		return interceptorId;
	}

	public boolean shouldPassParamsToOnMethodBegin() {
		return true;
	}

	public boolean shouldCallOnMethodEnd() {
		return false;
	}

	public boolean shouldPassReturnValueToOnMethodEnd() {
		return false;
	}

	public String getName() {
		return interceptorName;
	}

	public String getDescription() {
		return interceptorDescription;
	}

	// Applies the single-character XOR step before the main decoding.
	private static char[] decodeChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 24);
		}
		return chars;
	}

	// XOR-decodes the characters with a rotating five-value key.
	private static String decodeString(char[] chars) {
		for (int idx = 0; idx < chars.length; idx++) {
			chars[idx] = (char) (chars[idx] ^ (idx % 5 == 0 ? 124 : idx % 5 == 1 ? 4 : idx % 5 == 2 ? 67 : idx % 5 == 3 ? 37 : 24));
		}
		return new String(chars).intern();
	}
}
