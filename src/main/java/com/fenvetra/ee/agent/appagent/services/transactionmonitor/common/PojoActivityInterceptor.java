/*
 * Starts a POJO business transaction when an intercepted method begins and marks the end state
 * when it ends. On begin it calls beginTransaction on the TransactionMonitorService4 singleton,
 * stamps the current record and sets this interceptor as its payload, then returns a state built
 * from the byte 1. On end it ORs 0x2 into that state when a transaction context is active and
 * passes the call to BaseInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.BaseInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.util.org.apache.log4j.Logger;

public class PojoActivityInterceptor extends BaseInterceptor {
	private static final String description;
	private static final String name;
	private static final Logger logger;

	@Override
	public Object onMethodBeginTracked(Object invokedObject,
			String className, String methodName, Object[] paramValues, int interceptorId) {
		// Logs the record and context as they stand before the new transaction begins.
		if (logger.isDebugEnabled()) {
			logger.debug(strings[1]
					+ TransactionMonitorService4.getInstance()
							.getTransactionRecord()
					+ strings[0]
					+ TransactionMonitorService4.getInstance()
							.getTransactionContext().describe());
		}

		// No match point rule and no name are passed, only the POJO entry point and business
		// transaction types.
		TransactionMonitorService4.getInstance().beginTransaction(
				TransactionEntryPointType.POJO,
				BusinessTransactionType.POJO, (IMatchPointRule) null, (String) null);

		TransactionRecord record = TransactionMonitorService4
				.getInstance().getTransactionRecord();
		// Without a current record, no timestamp or payload is set.
		if (record != null) {
			record.setTimestamp(AgentIdentity.currentTimestamp());

			record.setPayload(this);
		}

		// The end callback casts this state back to Byte.
		return toByte((byte) 1);
	}

	@Override
	public void onMethodEndTracked(Object state, Object invokedObject,
			String className, String methodName, Object[] paramValues,
			Throwable thrown, Object returnValue, int interceptorId) {
		TransactionContext context = TransactionMonitorService4.getInstance()
				.getTransactionContext();
		// With an active context, state 1 reaches the base class as 1 | 2 = 3; otherwise the
		// state, null included, is passed unchanged.
		if ((null != context) && (context.isActive())
				&& (state != null)) {
			super.onMethodEndTracked((byte) (((Byte) state).byteValue() | 0x2),
					invokedObject, className, methodName, paramValues, thrown,
					returnValue, interceptorId);
			return;
		}

		super.onMethodEndTracked(state, invokedObject, className, methodName,
				paramValues, thrown, returnValue, interceptorId);
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Read from FastInterceptorClassRegistryBoot on each call, not stored here.
	 */
	public int getInterceptorId() {
		return FastInterceptorClassRegistryBoot.getActivityMarkerInterceptorId();
	}

	private static final String[] strings;

	// Decodes an obfuscated string constant (first stage).
	private static char[] toXorChars(String paramString) {
		char[] arrayOfChar = paramString.toCharArray();
		// A one-character input is XORed once here before the positional pass.
		if (arrayOfChar.length == 1) {
			arrayOfChar[0] = ((char) (arrayOfChar[0] ^ 0x47));
		}

		return arrayOfChar;
	}

	// Decodes an obfuscated string constant (second stage).
	private static String xorDecode(char[] paramArrayOfChar) {
		int j = (paramArrayOfChar).length;
		// Each character is XORed with a key chosen by its index mod 5, and the result is
		// interned.
		for (int k = 0; k < j; k++) {
			char ch = paramArrayOfChar[k];
			int m;
			switch (k % 5) {
			case 0:
				m = 77;
				break;
			case 1:
				m = 20;
				break;
			case 2:
				m = 49;
				break;
			case 3:
				m = 11;
				break;
			default:
				m = 71;
			}
			paramArrayOfChar[k] = ((char) (ch ^ m));
		}
		return new String(paramArrayOfChar).intern();
	}

	static {
		// Name and description are built once at class load and shared by every instance.
		description = xorDecode(toXorChars(""));
		name = xorDecode(toXorChars(""));

		strings = new String[2];
		PojoActivityInterceptor.strings[0] = xorDecode(toXorChars(""));

		PojoActivityInterceptor.strings[1] = xorDecode(toXorChars(""));

		logger = Logger
				.getLogger(xorDecode(toXorChars("")));
	}
}
