/*
 * Hooks Synapse web service calls into the AbstractWebServiceInterceptor flow and adds two steps.
 * Before the invocation, if there is no current transaction context, it reads the correlation
 * header from the first argument with a reflective call keyed by
 * CorrelationHeaders.HEADER_NAME_ARGS and passes it to the agent's correlation tracker. When the
 * base class attaches an entry point that is WebServiceCallData, it then calls
 * onEntryPointAttached on that entry point. The static block decodes the name, description, method
 * name, log text and logger category once at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AbstractWebServiceInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceCallData;
import com.fenvetra.ee.agent.util.reflect.ReflectConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Detects web service calls from the Apache Synapse web service engine
 *
 */
public class SynapseWebServiceInterceptor extends AbstractWebServiceInterceptor
{
	private static final int interceptorId;
	private static final String name;
	private static final String description;
	private static final Logger logger;
	/**
	 * The agent-wide context. It is used both to check for a current transaction and to reach the
	 * correlation tracker.
	 */
	private final AgentContext transactionMonitor = AgentContext.getInstance();
	
	private static final String[] strings;
	static
	{


        description = decode(toChars(""));
        name = decode(toChars(""));
        strings = new String[]{
                decode(toChars("")), 
                decode(toChars(""))
        };

		// The id is the enum constant's ordinal, so reordering the registry enum changes it.
		interceptorId = FastInterceptorClassRegistry.Id.SynapseWebServiceInterceptor.ordinal();
		logger = Logger.getLogger(decode(toChars(
                 ""
                )));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getInterceptorId()
	{
		return interceptorId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDescription()
	{
		return description;
	}
	
	/**
	 * Read correlation from the first parameter
	 */
	@Override
	protected void onBeforeInvoke(TransactionContext transactionContext,
			Object invokedOn, String className, String methodName,
			Object[] paramValues)
	{
		// With a context already current, the incoming header is not read, and setCorrelationId is
		// not called for this invocation.
		if(transactionMonitor.getCurrentContext() != null)
		{
			return;
		}
		
		// The first argument is treated as the message context and must be present, because
		// paramValues[0] is indexed without a length check.
		String correlationHeaderString = readStringField(paramValues[0]);
		if(correlationHeaderString != null)
		{
			// A missing header, or a reflection failure that readStringField turned into null,
			// leaves the tracker unchanged.
			transactionMonitor.getCorrelationTracker().setCorrelationId(correlationHeaderString);
		}
	}
	
	/**
	 * Returns the header value, or null if the call returns null or reflection fails. Failures are
	 * logged as warnings instead of being thrown, so onBeforeInvoke never sees a
	 * ReflectionException.
	 */
	private String readStringField(Object messageContext)
	{
		String correlationHeaderString = null;
		try
		{
			String correlationHeaderField = (String)ReflectionUtil.invokeMethod(messageContext,
					strings[1], ReflectConstants.STRING_PARAM, CorrelationHeaders.HEADER_NAME_ARGS);
			if(correlationHeaderField != null)
			{
				correlationHeaderString = correlationHeaderField;
			}
					
		}
		catch (ReflectionException e)
		{
			logger.warn(strings[0],e);
		}
		return correlationHeaderString;
	}	
	
 
	@Override
	protected void attachEntryPoint(TransactionContext transactionContext,
			String methodName, TransactionContext3 entryPoint) {
		// The base attach runs first, so onEntryPointAttached is only called once the entry point
		// is already attached to the transaction.
		super.attachEntryPoint(transactionContext, methodName, entryPoint);
		
		if(entryPoint != null && entryPoint instanceof WebServiceCallData)
		{
			WebServiceCallData wsData = (WebServiceCallData)entryPoint;
			wsData.onEntryPointAttached();
		}
		
	}

	// Decodes a masked string constant
	private static char[] toChars(String s)
	{
		char[] chars = s.toCharArray();
		if(chars.length == 1)
		{
			chars[0] ^= 0x7b;
		}
		return chars;
	}
	
	/**
	 * XORs each char in place with a key chosen by its index modulo 5, using this class's key
	 * table, and interns the decoded String.
	 */
	private static String decode(char[] chars)
	{
		for(int i = 0; i < chars.length; i++)
		{
			int key;
			switch(i % 5)
			{
				case 0:
					key = 88;
					break;
				case 1:
					key = 22;
					break;
				case 2:
					key = 66;
					break;
				case 3:
					key = 60;
					break;
				default:
					key = 123;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
