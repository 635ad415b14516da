/*
 * Exit-call tracer that keeps all of WebServiceExitCall3's behavior and only supplies a vendor
 * name, a constant built once at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class WebServiceTracer extends WebServiceExitCall3 {

	private static final String serviceName;
	
	static {
		// Each char is XORed with a key chosen by its index mod 5, and the result is interned, so
		// getVendorName returns the same instance for every tracer.
		char[] chars = "".toCharArray();
		for (int i = 0, n = chars.length; i < n; i++) {
			char c = chars[i];
			int k = i % 5;
			switch (k) {
				case 0:
					k = 116;
					break;
				case 1:
					k = 126;
					break;
				case 2:
					k = 116;
					break;
				case 3:
					k = 17;
					break;
				default:
					k = 52;
					break;
			}
			chars[i] = (char) (c ^ k);
		}
	
		serviceName = new String(chars).intern();
	}

	/**
	 * Passes the environment and context unchanged to the superclass.
	 */
	public WebServiceTracer(MethodExecutionEnvironment mee, ExitCallContext context) {
		super(mee, context);
	}

    @Override
    protected String getVendorName() {
        return serviceName;
    }

}
