/*
 * Defines an interceptor that takes its id from the registry once, when the class initializes, and
 * reports fixed name and description strings built in a static block. It also selects the default
 * root node key for the call stacks it produces, and the base class drives it through these
 * overrides.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.BaseInterceptor;

public class CallStackInterceptor extends BaseInterceptor
{
	/**
	 * Assigned once at class initialization, so every instance returns the same id.
	 */
	private static final int interceptorId = FastInterceptorClassRegistry.getNextId();

	@Override
	public int getInterceptorId()
	{
		return interceptorId;
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	public String getDescription()
	{
		return DESCRIPTION;
	}

	private static final String NAME;
	private static final String DESCRIPTION;

	static
	{
		NAME = xorDecode(toXorChars(""));
		DESCRIPTION = xorDecode(toXorChars(""));
	}

	@Override
	protected RootNodeKey getRootNodeKey()
	{
		return RootNodeKey.ROOT_DEFAULT;
	}

	private static char[] toXorChars(String input)
	{
		char[] chars = input.toCharArray();

		return chars;
	}

	/**
	 * Rewrites the array in place by XORing each char with one of five constants chosen by its
	 * index mod 5, then returns the interned string.
	 */
	private static String xorDecode(char charArray[])
	{
		int length = charArray.length;
		for (int i = 0; length > i; ++i)
		{
			charArray[i] = (char) (charArray[i] ^ (i % 5 < 2 ? ((i % 5 == 0) ? 99 : 8) : ((i % 5 == 2) ? 124 : (i % 5 == 3) ? 82 : 55)));
		}

		return(new String(charArray)).intern();
	}
}
