/*
 * Runs after a cloning call returns and writes the call's first argument, the original, into a
 * field of the returned clone by reflection. This links the copy back to its source. Both
 * shouldCallOnMethodEnd and shouldPassReturnValueToOnMethodEnd return true, so the engine calls
 * the end hook and hands it the clone as returnVal. The begin hook keeps no state. The static
 * block decodes the name, description, logger category, target field name and log text once at
 * class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ReflectiveServiceInfo;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Records the original context on the clone returned from a cloning call
 *
 */
public class SynapseContextCloneInterceptor extends AbstractInterceptor
{
	private static final int interceptorId;
	private static final String name;
	private static final String description;
	private static final Logger logger;
    private static final String[] strings;
	
	static
	{


        description = decode(toChars(
                 ""
                 ));
        name = decode(toChars(""
                 ));
        strings = new String[]{
                decode(toChars("")), 
                decode(toChars("")), 
                decode(toChars(""))
        };
		logger = Logger.getLogger(decode(toChars(""
    		)));

		// The id is the enum constant's ordinal, so it depends on the constant's position in the
		// registry enum.
		interceptorId = FastInterceptorClassRegistry.Id.SynapseContextCloneInterceptor.ordinal();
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
	 * {@inheritDoc}
	 */
    public boolean shouldPassReturnValueToOnMethodEnd()
    {
    	return true;
    }
	
	
	/**
	 * This interceptor does not require any tracking from onMethodBeginTracked.
	 *
	 */
	@Override
	public Object onMethodBeginTracked(Object invokedOn, String className,
			String methodName, Object[] paramValues, int flag) {
		return null;
	}

	/**
	 * This interceptor marks the cloned context with the original one.
	 *
	 */
	@Override
	public void onMethodEndTracked(Object invokedOn, Object returnVal,
			String className, String methodName, Object[] paramValues,
			Throwable thrownException, Object tracked, int flag) 
	{
		// The original is taken only from the first argument, and any further arguments are
		// ignored. If there are no arguments, or the first one is null, nothing is written and
		// nothing is logged.
		if(paramValues != null && paramValues.length > 0 && paramValues[0] != null)
		{
			Object original = paramValues[0];
			Object clone = returnVal;
			
			// The field named by strings[2] on the clone receives a reference to the original
			// object; the original is not copied.
			ReflectiveServiceInfo.writeField(clone, strings[2], original);
			if(logger.isDebugEnabled())
			{
				// Hash codes identify the original and the clone without calling their toString.
				// Because the log sits behind the debug check, neither hashCode nor the string
				// concatenation runs when debug is off.
				logger.debug(strings[1] + original.hashCode() + strings[0] + clone.hashCode());
			}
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
		// Only one-character inputs are XORed here; longer inputs pass through unchanged.
		char[] chars = s.toCharArray();
		if(chars.length == 1)
		{
			chars[0] ^= 0x4e;
		}
		return chars;
	}
	
	/**
	 * Uses the same position-modulo-5 XOR as the other interceptors, but with this class's own key
	 * table, so literals are only decoded by the class that declares them. The array is changed in
	 * place and the result is interned.
	 */
	private static String decode(char[] chars)
	{
		for(int i = 0; i < chars.length; i++)
		{
			int key;
			switch(i % 5)
			{
				case 0:
					key = 32;
					break;
				case 1:
					key = 84;
					break;
				case 2:
					key = 90;
					break;
				case 3:
					key = 82;
					break;
				default:
					key = 78;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}


}
