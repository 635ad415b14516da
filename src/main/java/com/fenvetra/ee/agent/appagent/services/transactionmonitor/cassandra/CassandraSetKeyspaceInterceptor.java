/*
 * Records the keyspace a Cassandra client is switched to. Before each intercepted call with one
 * String argument, it stores that String in ObjectNameRegistry against the invoked object, where
 * CassandraCurrentExitCall later reads it with getName. Nothing happens at method end, and begin
 * passes no data to it. The name, description and log text come from decryptString at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CassandraSetKeyspaceInterceptor extends AbstractInterceptor {
	private final static Logger logger = Logger
			.getLogger(decryptString(xorChars(""))); //$NON-NLS-1$

	/**
	 * Taken once at class load from the enum constant's ordinal, so reordering
	 * FastInterceptorClassRegistry.Id changes this id.
	 */
	private static final int interceptorId = FastInterceptorClassRegistry.Id.CassandraSetKeyspaceInterceptor
			.ordinal();

	public Object onMethodBeginTracked(Object original, String className,
			String methodName, Object[] parametersValues,
			int hashCodeOfInvokedOn) {
		// Any call that lacks a non-null target and exactly one String argument is ignored, so a
		// null keyspace or an extra argument records nothing.
		if (original != null && parametersValues != null
				&& parametersValues.length == 1
				&& parametersValues[0] instanceof String) {
			String keyspace = (String) parametersValues[0];
			// Keyed by the invoked object, the same object CassandraCurrentExitCall later passes
			// to getName.
			ObjectNameRegistry.setName(original, keyspace);

			if (logger.isDebugEnabled()) {
				logger.info(decodedStrings[1] + System.identityHashCode(original)
						+ decodedStrings[0] + keyspace + "");
			}
		}
		return null;
	}

	/**
	 * onMethodBeginTracked reads the keyspace from parametersValues, so this returns true for
	 * every call.
	 */
	public boolean shouldPassParamsToOnMethodBegin() {
		return true;
	}

	public void onMethodEndTracked(Object original, Object returnValue,
			String originalClassName, String originalMethodName,
			Object[] params, Throwable thrownThrowable,
			Object tempDataFromOnMethodBegin, int hashCodeForInvokedOn) {
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getDescription() {
		return decodedStrings[2];
	}


	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	private static final String NAME = decryptString(xorChars("")); //$NON-NLS-1$

    private static final String[] decodedStrings;
    static {
        decodedStrings = new String[3];
        decodedStrings[0] = decryptString(xorChars("")); //$NON-NLS-1$
        decodedStrings[1] = decryptString(xorChars("")); //$NON-NLS-1$
        decodedStrings[2] = decryptString(xorChars("")); //$NON-NLS-1$
    }

	/**
	 * One-character strings are XORed with 0x6d; all others pass through unchanged.
	 */
	private static char[] xorChars(String s) {
    	char[] chars = s.toCharArray();
    	if (chars.length == 1) {
    		chars[0] = (char) (chars[0] ^ 0x6d);
    	}
    	return chars;
    }

    private static String decryptString(char[] str) {
    	int i = 0;
    	for (int max = str.length; i < max; ++i) {
    		// By index modulo 5 the keys are 0x7e, 0x5a, 0x7e, 0x76 and 0x6d. A single character
    		// is therefore XORed with 0x6d and then 0x7e, together 0x13.
    		int share = 0x6d;
    		switch (i % 5) {
    			case 0 : share = 0x7e; break;
    			case 1 : share = 0x5a; break;
    			case 2 : share = 0x7e; break;
    			case 3 : share = 0x76; break;
    			default : share = 0x6d; break;
    		}
    		str[i] = (char) (str[i] ^ share);
    	}
    	return (new String(str)).intern();
    }
}
