/*
 * Discovers Spring bean transactions and reports SPRING_BEAN as both its business transaction type
 * and its entry point type, with a DefaultEntryPointHandler as matcher. matchesEntryPoint takes
 * the service name from the CorrelationContext instance and returns the inherited isIgnoredName
 * verdict for it, or false when no name is set. A MatchedClassRegistry can be injected through its
 * setter. The logger and three log messages are decoded in the static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.CorrelationContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SpringBeanEntryPoint extends AbstractTransactionDiscovery
{

	@Override
	protected BusinessTransactionType getBusinessTransactionType()
	{
		return BusinessTransactionType.SPRING_BEAN;
	}

	@Override
	protected TransactionEntryPointType getEntryPointType()
	{
		return TransactionEntryPointType.SPRING_BEAN;
	}

	@Override
	protected EntryPointHandler getMatchPointMatcher()
	{
		return matcher;
	}

	@Override
	protected boolean matchesEntryPoint(TransactionContext3 transactionContext)
	{
		// Level checks keep the message strings from being built when trace or debug is off.
		if (logger.isTraceEnabled())
		{
			logger.trace(strings[2]);
		}

		CorrelationContext correlationContext = CorrelationContext.getInstance();
		String serviceName = correlationContext.getServiceName();
		if (serviceName != null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug(strings[0] +  serviceName  + "");
			}

			return isIgnoredName(serviceName);
		}
		else
		{
			if (logger.isDebugEnabled())
			{
				logger.debug(strings[1]);
			}
			// Without a service name there is nothing to check, so the entry point does not match.
			return false;
		}
	}

	public SpringBeanEntryPoint(AgentContext agentContext)
	{
		super(agentContext);
	}

	/**
	 * Each instance gets its own handler, created during construction.
	 */
	private EntryPointHandler matcher = new DefaultEntryPointHandler();

	private MatchedClassRegistry matchedClassRegistry;

	public MatchedClassRegistry getMatchedClassRegistry()
	{
		return matchedClassRegistry;
	}

	public void setMatchedClassRegistry(MatchedClassRegistry matchedClassRegistry)
	{
		this.matchedClassRegistry = matchedClassRegistry;
	}

	private static final Logger logger;

	/**
	 * A one-character input is XORed with 26 before decodeAndIntern XORs it again; other lengths
	 * pass through unchanged.
	 */
	private static char[] decodeToChars(String encoded)
	{
		char[] chars;
		if ((chars = encoded.toCharArray()).length == 1)
		{
			chars[0] = (char)(chars[0] ^ 26);
		}

		return chars;
	}

	/**
	 * XORs each character in place with XOR_KEY[index % 5] and interns the result.
	 */
	private static String decodeAndIntern(char[] encodedCharArr)
	{
		for (int index = 0; index < encodedCharArr.length; ++index)
		{
			encodedCharArr[index] = 
			    (char)(encodedCharArr[index] ^ XOR_KEY[index % 5]);
		}
		return (new String(encodedCharArr)).intern();
	}
	/** XOR key used to unmask the class's strings */
	private static final int[] XOR_KEY = {100, 55, 24, 20, 26};
	
	/**
	 * Static initializers run in textual order; XOR_KEY is declared above this block, so it is
	 * already set when these strings are decoded.
	 */
	static
	{
		// initialize the logger
		logger = Logger.getLogger(decodeAndIntern(decodeToChars("")));
		// add the static strings
		strings = new String[] {
				decodeAndIntern(decodeToChars("")),
				decodeAndIntern(decodeToChars("")),
				decodeAndIntern(decodeToChars("")),
		};
	}
	/**
	 * The string array.
	 */
	private static final String[] strings;
}
