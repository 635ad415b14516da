/*
 * Names a servlet transaction from the value a method returned, running only at method end and
 * with parameters captured. matchEntryPointName checks that the entry point is a servlet, that the
 * rule carries a method split config and that the first captured parameter equals the configured
 * method name. It then builds the name from overridePrefix and the return value's text. Every
 * other case, and any exception on the way, yields null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodTransactionSplitConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ServletMethodSplitNamer extends AbstractTransactionInterceptor
{
	public int getInterceptorId()
	{
		return interceptorId;
	}

	/**
	 * Begin is off and end is on because the name needs the return value, which exists only once
	 * the method has completed.
	 */
	@Override
	protected boolean isBeginEnabled()
	{
		return false;
	}

	@Override
	protected boolean isEndEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParamCaptureEnabled()
	{
		return true;
	}

	@Override
	protected String matchEntryPointName(Object currentTransactionState, String concreteClassName, String methodName, Object[] paramValues, 
			Object returnValueOrThrownException, int executionTimeInMillis, TransactionEntryPointType type, IMatchPointRule matchRule, 
			String overridePrefix, boolean captureStats, TransactionContext3 newTxnContext) 
	{		
		// A null return or thrown value leaves nothing to name from, so no name is produced.
		if (type.equals(TransactionEntryPointType.SERVLET) && returnValueOrThrownException!=null)
		{
			try
			{
				// The cast expects servlet entry points to carry a ServletMatchRule; any other
				// rule type throws, and the catch below logs it.
				ServletMatchRule servletMatchRule = (ServletMatchRule)matchRule;
				MethodTransactionSplitConfig config = servletMatchRule.getMethodSplitConfig();
				if (config==null) {
					return null;
				}
				
				String expectedFirstParam = config.getMethodName();
				
				// Check if method name is matched
				String firstParam = (String)paramValues[0];
				if (!firstParam.equals(expectedFirstParam)) {
					return null;
				}
					
				// The name is overridePrefix followed by the return value's toString(); a null
				// prefix appears as the text "null".
				return overridePrefix +  ""  + returnValueOrThrownException.toString();
				
			}
			catch (Exception e) 
			{
				// Logs with keyPrefix as the message and returns null, so a failure leaves the
				// transaction unnamed instead of propagating.
				logger.error(keyPrefix, e);
				return null;
			}
		}
			
		return null;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	private static final String keyPrefix;
	
	/** The id for this interceptor */
	private static final int interceptorId;
	
	static Logger logger;
	
	/**
	 * The name of this interceptor.
	 */
	private static final String name;	

	/**
	 * The description of this interceptor.
	 */
	private static final String description;

	/** XOR key used to unmask the class's strings */
	private static final int[] XOR_KEY = new int[] { 46, 34, 8, 49, 39 };
	
	static {
		
		keyPrefix = decodeString(decodeChars(""));	
		
		description = decodeString(decodeChars(""));
		name = decodeString(decodeChars(""));
		interceptorId = FastInterceptorClassRegistry.Id.JSONBindingInterceptor
				.ordinal();
		logger = Logger.getLogger(decodeString(decodeChars("")));
	}
	/**
	 * A one-character input is XORed with 39 before decodeString XORs it again; other lengths pass
	 * through unchanged.
	 */
	private static char[] decodeChars(String id) {
		char[] chars = id.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 39);
		}

		return chars;
	}
	/**
	 * XORs each character in place with XOR_KEY[index % 5] and interns the result.
	 */
	private static String decodeString(char[] chars) {
		for (int index = 0; index < chars.length; ++index) {
			chars[index] = (char) (chars[index] ^ XOR_KEY[index % 5]);
		}

		return (new String(chars)).intern();
	}

}
