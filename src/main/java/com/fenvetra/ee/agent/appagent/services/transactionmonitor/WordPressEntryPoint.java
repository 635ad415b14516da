/*
 * Binds the shared TransactionMonitorBaseInterceptor logic to the PHP WordPress business
 * transaction and entry point types, supplying only a fixed element name and the factory's monitor
 * logger.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.matchrule.MonitorLogger;
import com.fenvetra.matchrule.MonitorLoggerFactory;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/**
 * Specific behavior for PHP WordPress entry points.
 * Most of the logic is implemented in the base interceptor {@link TransactionMonitorBaseInterceptor}.
 */
public final class WordPressEntryPoint extends TransactionMonitorBaseInterceptor {

	/**
	 * Decoded once at class initialization, so getElementName returns the same interned string on
	 * each call.
	 */
	private static final String pluginName = decodeToString("");

	public WordPressEntryPoint() {
		super(BusinessTransactionType.PHP_WORDPRESS, TransactionEntryPointType.PHP_WORDPRESS);
	}

	@Override
	protected String getElementName() {
		return pluginName;
	}

	@Override
	protected MonitorLogger getTracker() {
		return MonitorLoggerFactory.getLogger();
	}

	/**
	 * XORs a copy of the input's chars with a mask that cycles through five values by index, then
	 * interns the result.
	 */
	private static String decodeToString(String toDecode) {
		char[] encrypted = toDecode.toCharArray();
		for (int i = 0, l = encrypted.length; i < l; i++) {
			int masked;
			switch (i % 5) {
			case 0:
				masked = 'U';
				break;
			case 1:
				masked = 'u';
				break;
			case 2:
				masked = 127;
				break;
			case 3:
				masked = 'k';
				break;
			default:
				masked = '&';
			}
			encrypted[i] ^= masked;
		}

		return new String(encrypted).intern();
	}
}
