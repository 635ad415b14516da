/*
 * Supplies a fixed vendor name to WebServiceExitCall3 and otherwise passes the execution
 * environment and exit call context straight to the superclass constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class ServiceNameHandler extends WebServiceExitCall3 {
	private static final String decodedName;

	// Decode the XOR-obfuscated name.
	static {
		char[] chars = "".toCharArray();
		for (int idx = 0; idx < chars.length; idx++) {
			chars[idx] = (char) (chars[idx] ^ (idx % 5 == 0 ? 107 : idx % 5 == 1 ? 71 : idx % 5 == 2 ? 84 : idx % 5 == 3 ? 1 : 84));
		}
		decodedName = new String(chars).intern();
	}

	public ServiceNameHandler(MethodExecutionEnvironment context, ExitCallContext callExitContext) {
		super(context, callExitContext);
	}

	/**
	 * Returns the same interned string, built once in the static block, on every call.
	 */
	@Override
	protected String getVendorName() {
		return decodedName;
	}
}
