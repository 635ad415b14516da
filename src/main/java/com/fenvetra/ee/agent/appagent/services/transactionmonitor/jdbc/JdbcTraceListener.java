/*
 * Configuration listener that prints a fixed message followed by the instrumented method's name to
 * standard output each time a call starts, and does nothing when a call ends. The message is built
 * once in the static initializer by XORing each char of a literal with a key that cycles over five
 * positions.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInstrumentationEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ConfigListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.EventContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.HookArgs;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.HookValue;

class JdbcTraceListener implements ConfigListener {

	private static final String message;
    private JdbcTraceListener() {}
	@Override
	public void onCallStart(ClassInstrumentationEvent mMethodKey, EventContext context) {
		System.out.println(message + mMethodKey.getName() + "");
		
	}
	static {

		char [] ___chars = "".toCharArray();
		final int ___length = ___chars.length;			
		for (int ___ii = 0; ___ii < ___length; ___ii++) {
			switch (___ii % 5) {
			case 0: ___chars[___ii] ^= 0x32; break;
			case 1: ___chars[___ii] ^= 0x5c; break;
			case 2: ___chars[___ii] ^= 0x51; break;
			case 3: ___chars[___ii] ^= 0x4c; break;
			default: ___chars[___ii] ^= 0x7c; break;
			}
		}
		message = new String(___chars).intern();
	};

	/**
	 * Empty, so call ends produce no output.
	 */
	@Override
	public void onCallEnd(
			ClassInstrumentationEvent eventId, HookValue value, HookArgs args,
			EventContext context) {
		
	}

}
