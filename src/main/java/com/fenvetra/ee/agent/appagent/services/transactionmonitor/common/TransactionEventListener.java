/*
 * Passes each TransactionContext2 it receives to the async tracker of the
 * TransactionMonitorService4 singleton, logging it at debug level first.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.util.collections.ObjectListener;

class TransactionEventListener implements ObjectListener {
	public void handle(Object object) {
		// Other objects, and null, fail the instanceof test and are ignored.
		if ((object instanceof TransactionContext2)) {
			TransactionContext2 transaction = (TransactionContext2) object;

			if (TransactionAgent.getLogger().isDebugEnabled()) {
				TransactionAgent.getLogger().debug(strings + object);
			}

			((AgentContext) TransactionMonitorService4.getInstance()).getAsyncTracker().process(transaction);
		}
	}

	private static final String strings;
	// Decodes the obfuscated log message prefix.
	static {
		// Builds the log prefix once at class load by XORing each character with a key chosen by
		// its index mod 5.
		char[] arrayOfChar = "".toCharArray();
		int j = (arrayOfChar).length;
		for (int k = 0; k < j; k++) {
			char ch = arrayOfChar[k];
			int m;
			switch (k % 5) {
				case 0:
					m = 36;
					break;
				case 1:
					m = 21;
					break;
				case 2:
					m = 21;
					break;
				case 3:
					m = 87;
					break;
				default:
					m = 69;
			}
			arrayOfChar[k] = ((char) (ch ^ m));
		}
		String str = new String(arrayOfChar).intern();

		strings = str;
	}
}
