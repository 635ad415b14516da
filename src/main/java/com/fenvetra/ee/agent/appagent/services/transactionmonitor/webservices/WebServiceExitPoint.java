/*
 * Exit point for outgoing web service calls. createCallInfo turns the intercepted call environment
 * into a WebServiceEndpointInfo context, and buildExitCall wraps the environment and a context in
 * a DefaultWebServiceExitCall. The name and description are constants decoded once in the static
 * block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;

public class WebServiceExitPoint extends WebServiceExitCall
{
	private static final String nameValue;
	private static final String descriptionValue;

	static
	{
		nameValue = xorDecode("".toCharArray());
		descriptionValue = xorDecode("".toCharArray());
	}

	@Override
	protected ExitCallContext createCallInfo(MethodExecutionEnvironment bciContext)
    {
        // A null invoked object gives no context. Otherwise the endpoint info is built from the
        // whole environment.
        if (bciContext.getInvokedObject() == null)
        {
            return null;
        }
        else
        {
            return new WebServiceEndpointInfo(bciContext);
        }
    }

    @Override
    protected ExitCall buildExitCall(MethodExecutionEnvironment bciContext, ExitCallContext callContext)
    {
        return new DefaultWebServiceExitCall(bciContext, callContext);
    }
    
    /**
     * Returns name of exit point instance
     */
	@Override
	public String getName()
	{
		return nameValue;
	}

	/**
	 * Returns description of exit point instance
	 */
	public String getDescription()
	{
		return descriptionValue;
	}

	// Decodes a string constant with a repeating five-value XOR key
	private static String xorDecode(char[] array)
	{
		
		char chars[] = array;
		int k = 0;
		
		for (int i = 0, length = chars.length; i < length; i++) 
		{
			
			// The key is chosen by i % 5. For example, index 6 gives 1 and so key 25.
			switch(i%5) {
			case 0: 
					k = 67;
				break;
			case 1: 
					k = 25;
				break;
			case 2: 
					k = 102;
				break;
			case 3: 
					k = 104;
				break;
			default: 
					k = 21;
		} 
			
			chars[i] = (char)(chars[i] ^ k);
			
		}
		
		// The input array is overwritten in place. The interned result lets equal constants share
		// one instance.
		return new String(chars).intern();
	}

}
