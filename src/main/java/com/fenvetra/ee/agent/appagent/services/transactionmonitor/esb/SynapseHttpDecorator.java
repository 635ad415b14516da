/*
 * At the end of an intercepted Synapse HTTP call, stamps a correlation value onto the tracked
 * object by invoking a two-String method on it. The value comes from the current transaction
 * through ExitCallNaming when a transaction is active. Otherwise it is read from the
 * message-context field of the return value, through a reflective call keyed by
 * CorrelationHeaders.HEADER_NAME_ARGS. RuntimeFlags.mode, read once per call, decides whether some
 * failures end the call at once (mode 0) or fall through. If no tracked object is supplied, the
 * call ends with a warning.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallNaming;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Detection for Synapse HTTP transport
 */
public class SynapseHttpDecorator extends AbstractInterceptor
{
	private static final String name;
	private static final String description;
	private static final Logger logger;
	private static final int interceptorId;
	/**
	 * The agent-wide context; its getCurrentContext supplies the transaction whose correlation is
	 * preferred.
	 */
	private final AgentContext transactionMonitor = AgentContext.getInstance();
	/**
	 * Turns a transaction context into the correlation string that is written onto the tracked
	 * object.
	 */
	private final ExitCallResolver correlationResolver = new ExitCallNaming();
	
    private static final String[] strings;

	
	static
	{


        name = decode(toChars(
                 ""
                 ));
        description = decode(toChars(
                 ""
                ));
        strings = new String[]{
                decode(toChars("")), 
                decode(toChars("")), 
                decode(toChars("")), 
                decode(toChars("")), 
                decode(toChars("")), 
                decode(toChars("")), 
                decode(toChars("")), 
                decode(toChars("")), 
                decode(toChars("")), 
                decode(toChars("")), 
                decode(toChars("")), 
                decode(toChars("")), 
                decode(toChars("")), 
                decode(toChars("")), 
                decode(toChars("")), 
        };
        logger = Logger.getLogger(decode(toChars(""
    		)));

		interceptorId = FastInterceptorClassRegistry.Id.SynapseHttpDecorator.ordinal();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean shouldCallOnMethodEnd()
	{
		return true;
	}

	/**
	 * No tracking is needed at method begin.
	 *
	 */
	@Override
	public Object onMethodBeginTracked(Object invokedOn, String className,
			String methodName, Object[] paramValues, int flag)
	{
		return null;
	}


	/**
	 * 
	 * {@inheritDoc}
	 */
    public boolean shouldPassReturnValueToOnMethodEnd()
    {
    	return true;
    }

	@Override
	public void onMethodEndTracked(Object invokedOn, Object returnVal,
			String className, String methodName, Object[] paramValues,
			Throwable thrownException, Object tracked, int flag) 
	{
		// Read once, so the whole call sees one value even if the flag changes while the call
		// runs.
		final int mode = RuntimeFlags.mode;
    	
    	boolean isDebug = logger.isDebugEnabled();
		
		
		// With no tracked object there is nothing to stamp, so the method warns and returns before
		// any lookup.
		if(tracked == null)
		{
			logger.warn(strings[4]);
			return;
		}
		
		
		
		/*
		 * Resolve the correlation from the active transaction, or else from the message context
		 */
		
		String correlationHashCode = null;
		TransactionContext txnContext = transactionMonitor.getCurrentContext();
		
		
		if(txnContext != null)
		{
			// An active transaction always takes precedence. The message-context lookup is tried
			// only when there is no current context.
			correlationHashCode = this.correlationResolver.resolveName(txnContext);
			
			if(isDebug)
			{
				logger.debug(strings[5] + correlationHashCode + strings[2]);
			}
		}
		else
		{
			// The label lets break lookup leave the try block early. The header read is skipped,
			// but execution still reaches the stamping step, where a null correlation means
			// nothing is written.
			lookup:
			try
			{
				Object messageContext = ReflectionUtil.getFieldValue(
						returnVal, strings[14]);
				
				if(messageContext == null)
				{
					logger.warn(strings[11]);
					// In mode 0, a missing message context ends the lookup with no correlation.
					if(mode == 0)
					{
						break lookup;
					}
				}
				
				correlationHashCode = (String) ReflectionUtil.invokeMethod(messageContext,
						strings[9], ReflectConstants.STRING_PARAM, CorrelationHeaders.HEADER_NAME_ARGS);
				
				if(isDebug)
				{
					logger.debug(strings[6] + correlationHashCode + strings[7] + messageContext.hashCode());
				}
			}
			catch (ReflectionException e)
			{
				// Expected reflection failures are silent; only unexpected ones produce a warning.
				if(!e.isExpected())
				{
                    logger.warn(strings[12],e);
				}
			}
		}
		
		
		if(correlationHashCode != null)
		{
			try
			{
				// The method named by strings[3] receives two Strings: the fixed key strings[8]
				// and the resolved correlation value.
				ReflectionUtil.invokeMethod(tracked, strings[3],
                        ReflectConstants.STRING_STRING_PARAMS, new String[]{strings[8], correlationHashCode});
				if(isDebug)
				{
					logger.debug(strings[1] + correlationHashCode + strings[0]);
				}
				// On success the method returns here, so the closing debug line is written only
				// when no correlation was applied.
				return;
			}
			catch (ReflectionException e)
			{
				if(!e.isExpected())
				{
					logger.warn(strings[10], e);
				}
				// In mode 0 a failed stamp ends the call here. In other modes it falls through to
				// the closing debug line.
				if(mode == 0)
				{
					return;
				}
			}
	
		}
		
		// Reached when no correlation was found, or when stamping failed and mode is not 0.
		if (isDebug)
		{
			logger.debug(strings[13]);
		}
	}
	
	@Override
	public int getInterceptorId()
	{
		return interceptorId;
	}

	@Override
	public String getName()
	{
		return name;
	}
	
	@Override
	public String getDescription()
	{
		return description;
	}

	// Decodes a masked string constant
	private static char[] toChars(String s)
	{
		char[] chars = s.toCharArray();
		if(chars.length == 1)
		{
			chars[0] ^= 0x3f;
		}
		return chars;
	}
	
	/**
	 * Decodes in place by XORing each char with a key chosen by its index modulo 5, using this
	 * class's key table, then interns the result so equal constants share one instance.
	 */
	private static String decode(char[] chars)
	{
		for(int i = 0; i < chars.length; i++)
		{
			int key;
			switch(i % 5)
			{
				case 0:
					key = 72;
					break;
				case 1:
					key = 43;
					break;
				case 2:
					key = 67;
					break;
				case 3:
					key = 64;
					break;
				default:
					key = 63;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
