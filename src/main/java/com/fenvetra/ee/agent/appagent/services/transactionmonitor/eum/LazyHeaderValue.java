/*
 * Holds an expected identifier and an agent context, and builds the header text only when
 * `toString` is called. If the current EUM context's guid equals the expected value, it finishes
 * the current `Bt` and returns the metadata. Otherwise it returns a fixed table string. The
 * context is read again on every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;

class LazyHeaderValue {

	private final String expected;
	private final AgentContext context;
	
	public LazyHeaderValue(String expectedTxName, AgentContext context) {
		this.expected = expectedTxName;
		this.context = context;
	}
	
	@Override
	public String toString() {
		EUMContext eumContext = this.context.getEumContext();
		// `expected` must be non-null. Every matching call runs `finishCurrentBt` again, so
		// converting this value twice finishes twice.
		if (this.expected.equals(eumContext.getGuid())) {
			eumContext.finishCurrentBt();
			return eumContext.appendMetadata((StringBuilder)null).toString();
		}
		if (EumReporter.getLogger().isDebugEnabled()) {
			EumReporter.getLogger().debug((String)encodedStrings[1]);
		}
		// Returned whenever the guid differs, including when the context has moved on to another
		// transaction.
		return (String)encodedStrings[0];
	}

	// Reverses the XOR encoding of the string table.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0: key = 69; break;
			case 1: key = 95; break;
			case 2: key = 26; break;
			case 3: key = 84; break;
			default: key = 2; break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Two entries: index 0 is the fallback value and index 1 is the debug message.
	 */
	private static final String[] encodedStrings = new String[]{
		decode(""), decode("")
		};
}
