/*
 * Prints one line to standard output for each instrumentation event, built from a fixed prefix and
 * the event's name; hook callbacks are ignored.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInstrumentationEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ConfigListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.EventContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.HookArgs;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.HookValue;

class ConsoleTraceListener
  implements ConfigListener
{
	private static final String prefix = xorDecode("".toCharArray());

	private ConsoleTraceListener() {
	}

	ConsoleTraceListener(DebugListeners owner) {
		this();
	}

	/**
	 * Empty body, so hooks are silent and only onEvent writes anything.
	 */
	public void onHook(ClassInstrumentationEvent event, HookValue hookValue, HookArgs hookArgs, EventContext ctx)
	{
	}

	public void onEvent(ClassInstrumentationEvent event, EventContext ctx)
	{
		// A null event name prints as the text null, because string concatenation converts it
		// rather than throwing.
		System.out.println(prefix + event.getName() + "");
	}

	// Decodes a string with a repeating five-value XOR key.
	private static String xorDecode(char[] xorStringChar) {
		// XORs each char in place with a key picked by its index mod 5; index 7, for example,
		// gives 7 % 5 = 2 and uses 118. The result is then interned.
		for (int z = 0; z < xorStringChar.length; z++) {
			int keyChar;
			switch (z % 5) {
			case 0:
				keyChar = 25;
				break;
			case 1:
				keyChar = 74;
				break;
			case 2:
				keyChar = 118;
				break;
			case 3:
				keyChar = 50;
				break;
			default:
				keyChar = 127;
			}
			xorStringChar[z] = (char)(xorStringChar[z] ^ keyChar);
		}
		return new String(xorStringChar).intern();
	}
}
