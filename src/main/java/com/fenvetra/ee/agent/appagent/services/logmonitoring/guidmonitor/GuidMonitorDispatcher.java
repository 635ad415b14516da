/*
 * Handles transaction begin and end events. Each one checks that the config is enabled, takes the
 * GUID from the transaction and passes it with the tracker to GuidInvoker. A null transaction or
 * null GUID ends the call with only a debug message. It creates and owns its GuidMonitorConfig,
 * which is exposed through getConfig.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.util.org.apache.log4j.Logger;

public class GuidMonitorDispatcher {

	private GuidMonitorConfig config;

	private static final Logger logger;
	private static final String[] messages;

	static {
		messages = (new String[] { decodeString(decodeChars("")), decodeString(decodeChars("")) });
		logger = Logger.getLogger(decodeString(decodeChars("")));
	}

	public GuidMonitorDispatcher(ServiceContext2 agentContext) {
		config = new GuidMonitorConfig(agentContext);
	}

	public GuidMonitorConfig getConfig() {
		return config;
	}

	/**
	 * isEnabled is checked first, so a disabled config costs no GUID lookup and no reflection.
	 */
	public void onBegin(Object tracker, final TransactionContext2 transaction) {
		if (!config.isEnabled()) {
			return;
		}
		String guid = extractName(transaction);

		if (guid == null) {
			if (logger.isDebugEnabled()) {
				logger.debug(messages[0]);
			}
			return;
		}

		invokeBegin(tracker, guid);
	}

	/**
	 * Mirrors onBegin but takes the end path, whose tracker method receives only the configured
	 * argument.
	 */
	public void onEnd(Object tracker, final TransactionContext2 transaction) {
		if (!config.isEnabled()) {
			return;
		}
		String guid = extractName(transaction);

		if (guid == null) {
			if (logger.isDebugEnabled()) {
				logger.debug(messages[0]);
			}
			return;
		}

		invokeEnd(tracker, guid);
	}

	/**
	 * Returns null for a null transaction or a null GUID, with a different debug message for each
	 * case; a non-null result is the transaction's GUID unchanged.
	 */
	private String extractName(final TransactionContext2 transaction) {
		if (transaction == null) {
			if (logger.isDebugEnabled()) {
				logger.debug(messages[1]);
			}
			return null;
		}
		String guid = transaction.getGuid();

		if (guid == null) {
			if (logger.isDebugEnabled()) {
				logger.debug(messages[0]);
			}
			return null;
		}

		return guid;
	}

	private void invokeBegin(Object tracker, String guid) {
		GuidInvoker.invokeBeginSafely(config, tracker, guid);
	}

	private void invokeEnd(Object tracker, String guid) {
		GuidInvoker.invokeEndSafely(config, tracker, guid);
	}

	/**
	 * Only a one-character input is altered, by XOR with a fixed character.
	 */
	private static char[] decodeChars(String string) {
		char[] chars = string.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ '6');
		}
		return chars;
	}

	/**
	 * XORs each character in place with the cycling key character at index modulo key length, then
	 * interns the result.
	 */
	private static String decodeString(char[] chars) {
		char[] buffer = chars;
		int length = buffer.length;
		int index = 0;
		while (true) {
			int limit = length;
			if (limit > index) {
				char[] target = buffer;
				int position = index;
				target[position] = (char) (target[position] ^ "e%\u0017\u00146".charAt(index % "e%\u0017\u00146".length()));
				index++;
				length = limit;
			} else {
				return new String(buffer).intern();
			}
		}
	}

}
