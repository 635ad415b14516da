/*
 * Configures the shared transaction-monitor interceptor for PHP CLI entry points. It supplies the
 * PHP_CLI business-transaction and entry-point types, the logger from MonitorLoggerFactory, and an
 * element name that the static initializer builds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.matchrule.MonitorLoggerFactory;
import com.fenvetra.matchrule.MonitorLogger;

public class PhpCliTransactionMonitor extends
		TransactionMonitorBaseInterceptor {

    private static final String name;
	@Override
	protected String getElementName() {
		return name;
	}

	public PhpCliTransactionMonitor() {
		super(BusinessTransactionType.PHP_CLI, TransactionEntryPointType.PHP_CLI);
	}

	@Override
	protected MonitorLogger getTracker() {
		return MonitorLoggerFactory.getLogger();
	}

    static {
        // XOR-decodes the obfuscated element name
        String str = "";
        char[] chars = str.toCharArray();
        int length = chars.length;
        // Each character is XORed with a key chosen by i % 5, and the result is interned before it
        // is stored in name.
        for (int i = 0; length > i; i++) {
            chars[i] = (char) (chars[i] ^ ((i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 42 : 9 : 12 : 46 : 64)));
        }
        str = new String(chars);
        name = str.intern();
    }
}
