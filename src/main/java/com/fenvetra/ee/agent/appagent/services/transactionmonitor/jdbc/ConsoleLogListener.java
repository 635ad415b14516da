/*
 * Writes one line to standard output for each instrumentation event, made of a fixed prefix
 * followed by the event's name; hook callbacks produce no output.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInstrumentationEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ConfigListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.EventContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.HookArgs;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.HookValue;

class ConsoleLogListener
  implements ConfigListener
{
	private static final String prefix = xorDecode("".toCharArray());

	private ConsoleLogListener() {
	}

	ConsoleLogListener(DebugListeners owner) {
		this();
	}

	/**
	 * Left empty, so hook invocations print nothing and only onEvent produces output.
	 */
	public void onHook(ClassInstrumentationEvent event, HookValue hookValue, HookArgs hookArgs, EventContext ctx)
	{
	}

	public void onEvent(ClassInstrumentationEvent event, EventContext ctx)
	{
		// String concatenation turns a null name into the text null instead of throwing.
		System.out.println(prefix + event.getName() + "");
	}

	// Decodes a string with a repeating five-value XOR key.
	private static String xorDecode(char[] xorStringChar) {
		// Rewrites the array in place, XORing each char with a key chosen by its index mod 5;
		// index 7, for example, gives 7 % 5 = 2 and uses 88. The result is interned, so equal
		// values share one instance.
		for (int z = 0; z < xorStringChar.length; z++) {
			int keyChar;
			switch (z % 5) {
			case 0:
				keyChar = 23;
				break;
			case 1:
				keyChar = 43;
				break;
			case 2:
				keyChar = 88;
				break;
			case 3:
				keyChar = 15;
				break;
			default:
				keyChar = 83;
			}
			xorStringChar[z] = (char)(xorStringChar[z] ^ keyChar);
		}
		return new String(xorStringChar).intern();
	}
}
