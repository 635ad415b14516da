/*
 * Puts the transaction's correlation header on an outgoing Synapse HTTP call and describes the
 * call target for exit timing, within the AbstractHttpInterceptor flow. reportEntry builds the
 * header text and picks a carrier from the arguments. It fetches the carrier's header map through
 * a reflective call keyed by correlationField, creates and stores a TreeMap when none exists, and
 * puts the header into that map. createExitInfo reads an address from the first argument through a
 * getter, parses it as a URI and lets HttpExitInfoFactory build the ExitCallInfo2. Failures in
 * either path are logged, and the call then goes on without a header or without exit info.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AbstractHttpInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.ExitCallInfo2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitInfoFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ReflectiveServiceInfo;
import com.fenvetra.ee.agent.util.reflect.ReflectConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.URI;
import java.util.Map;
import java.util.TreeMap;

/**
 * Records correlation for synapse
 */
@Deprecated
public class SynapseHttpCorrelationInterceptor extends AbstractHttpInterceptor
{
	private static final int interceptorId;
	private static final Logger logger;
	private static final String name;
	private static final String description;
	private static final String correlationField;
	
	
	/**
	 * Built once per instance so that each reportEntry call reuses the same argument array. The
	 * static block sits at the end of the class, but it still runs at class initialisation, before
	 * any instance exists, so correlationField is already set when this array is built.
	 */
	private final Object[] correlationFieldArgs = new Object[]{correlationField};
	
    private static final String[] strings;
	
	
	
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
	

	
	@Override
	protected void reportEntry(Object invokedOn, String className,
			String methodName, Object[] paramValues, Throwable thrownException,
			Object returnVal, TransactionContext txnContext, int flags)
	{
		// Without a transaction an empty correlation header is still produced. With one, the
		// header is built for the context's current exit node.
		final String correlation = txnContext != null ? ExitCallCorrelator.correlationHeader(txnContext, txnContext.getCurrentExitNode()) : ExitCallCorrelator.emptyCorrelationHeader();
		if(logger.isDebugEnabled())
		{
			logger.debug(strings[4] + correlation);
		}
		
		try
		{
			Object carrier = null;
			
			/*
			 * A single parameter is used as it is; with more parameters the second one is used.
			 */
			if(paramValues != null)
			{
				if(paramValues.length == 1)
				{
					carrier = paramValues[0];
				}
				else if(paramValues.length > 1)
				{
					carrier = paramValues[1];
				}
			}
			
			// This covers a null or empty paramValues, and a null chosen argument. In these cases
			// the method returns after a debug line and adds no header.
			if(carrier == null)
			{
				logger.debug(strings[5]);
				return;
			}
			
			// The reflective call passes correlationField as its single String argument. The
			// result is used as a raw Map, and a non-Map result would throw ClassCastException,
			// which the ReflectionException catch does not handle.
			Map headers = (Map)ReflectionUtil.invokeMethod(carrier, strings[2], ReflectConstants.STRING_PARAM, correlationFieldArgs);
			if(headers == null)
			{
				// Add new map
				headers = new TreeMap<Object,Object>(new ConfigGate(this));
				// The new map is stored on the carrier in the field named correlationField, so
				// later reads of that field see it. The map's key order comes from the ConfigGate
				// comparator, which is built with this interceptor.
				ReflectiveServiceInfo.writeField(carrier, correlationField, headers);
			}
			
			// If a correlation value is already stored under the same key, it is replaced.
			headers.put(strings[6], correlation);
		}
		catch (ReflectionException e)
		{
			// Reflection failures only log a warning, so the intercepted call continues without a
			// correlation header.
			logger.warn(strings[3], e);
		}
		
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AbstractHttpInterceptor#createExitCall(java.lang.Object, java.lang.String, java.lang.String, java.lang.Object[])
	 */
	@Override
	protected ExitCallInfo2 createExitInfo(Object invokedOn, String className,
			String methodName, Object[] paramValues)
	{
		// Precondition: paramValues must be non-null and non-empty, because the first argument is
		// read before the try block.
		ExitCallInfo2 timer = null;
		
		/*
		 * Only the first parameter is used.
		 */
		Object parameter = paramValues[0];
		
		try
		{
			// A null first argument leaves timer null, so no exit info is produced.
			if(parameter != null)
            {
                String address = (String) ReflectionUtil.invokeGetter(
                        parameter, strings[1]);
				// A malformed address makes the URI constructor throw URISyntaxException, and a
				// null address throws NullPointerException. Both are caught below and the method
				// returns null.
				URI uri = new URI(address);
				timer = HttpExitInfoFactory.fromUri(uri);
			}
			
		}
		catch(Throwable t)
		{
			// Catching Throwable means any failure here, including an Error, results in a null
			// return.
			logger.warn(strings[0], t);
		}
		
		return timer;
	}
	
	/**
	 * Gives other classes in this package access to this class's logger.
	 */
	static Logger getLogger()
	{
		return logger;
	}	
	
	// Decodes a masked string constant
	private static char[] toChars(String s)
	{
		char[] chars = s.toCharArray();
		if(chars.length == 1)
		{
			chars[0] ^= 0x76;
		}
		return chars;
	}
	
	/**
	 * XORs each char in place with a key chosen by its index modulo 5, using this class's own key
	 * table, and interns the result. For example, index 12 uses the case 2 key because 12 % 5 = 2.
	 */
	private static String decode(char[] chars)
	{
		for(int i = 0; i < chars.length; i++)
		{
			int key;
			switch(i % 5)
			{
				case 0:
					key = 40;
					break;
				case 1:
					key = 61;
					break;
				case 2:
					key = 62;
					break;
				case 3:
					key = 32;
					break;
				default:
					key = 118;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Runs once at class load. It decodes every literal and fixes interceptorId as the ordinal of
	 * the matching registry constant.
	 */
	static
	{
        {
            name = decode(toChars(""
            ));
            description = decode(toChars(""
            ));
            strings = new String[]{
                    decode(toChars("")), 
                    decode(toChars("")), 
                    decode(toChars("")), 
                    decode(toChars("")), 
                    decode(toChars("")), 
                    decode(toChars("")), 
                    decode(toChars("")), 
            };
            correlationField = decode(toChars("")
            );
            interceptorId = FastInterceptorClassRegistry.Id.SynapseHttpCorrelationInterceptor.ordinal();
            logger = Logger.getLogger(decode(toChars(""
            )));
        }

		
	}	
	
}
