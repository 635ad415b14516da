/*
 * Decides, when a tracked method begins, whether the call is an incoming SOAP request to monitor.
 * If it is, the method returns the base interceptor's context with a flag added that says whether
 * the endpoint is an HTTP endpoint. It looks up a gatherer config by method id in
 * WebServiceConfigHolder and passes it to MethodDataExtractor to get a wrapped object. It then
 * asks WebServiceReflector for that object's endpoint and checks the endpoint with
 * TransactionMonitorService. A missing config, a null gathered object or a rejected endpoint each
 * end the call early with null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodDataExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.BaseInterceptor;
import com.fenvetra.ee.agent.util.FlagEncoder;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SoapIncomingInterceptor extends BaseInterceptor
{
    private static final String name;
    private static final Logger logger;
    private static final int interceptorId;
    private static final String description;
    private static final String[] messages;

	/**
	 * Fills every constant once at class load. The messages array is read by position below, so
	 * reordering its entries changes which text each log call and the endpoint lookup receive.
	 */
	static
	{
		name = xorDecode(xorPrepare(""));
		description = xorDecode(xorPrepare(""));
		messages = new String[] {
				xorDecode(xorPrepare("")),
				xorDecode(xorPrepare("")),
				xorDecode(xorPrepare("")),
				xorDecode(xorPrepare("")),
				xorDecode(xorPrepare("")),
				xorDecode(xorPrepare("")),
				xorDecode(xorPrepare(""))
		};
		logger = Logger.getLogger(xorDecode(xorPrepare("")));
		// The id is the enum ordinal, so it follows the declaration order of the
		// FastInterceptorClassRegistry.Id entries.
		interceptorId = FastInterceptorClassRegistry.Id.SOAPIncomingInterceptor.ordinal();
	}
    
    public int getInterceptorId() { return interceptorId; }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * Null means no context is opened for this call. A non-null result is the base class context
     * with the HTTP flag folded in by FlagEncoder.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] parameterValues, int methodId)
    {
    	
    	// No config for this method id means the method is not a configured SOAP entry. The lookup
    	// result, null or not, is logged before the check below.
    	MethodInvocationDataGathererConfig soapIGC = WebServiceConfigHolder.findConfig(methodId);
    	
    	if(logger.isDebugEnabled())
    	{
    		logger.debug(messages[3]);
    		logger.debug(messages[1]+soapIGC);
    	}

    	if(soapIGC == null)
    	{
    		return null;
    	}
    	
        // The config decides what is gathered from the invoked object and the parameters. A null
        // result stops tracking.
        Object wrappedObjectLabel = MethodDataExtractor.gatherObject(invokedObject,
        		className, 
        		methodName, 
        		parameterValues,
        		null,
        		soapIGC);

    	if(logger.isDebugEnabled())
    	{
    		logger.debug(messages[4]+wrappedObjectLabel);
    	}

        if (wrappedObjectLabel == null)
        {
        	return null;
        }

        String endpoint;
        try{
        	// messages[0] is passed to the endpoint lookup as an argument, so this array entry is
        	// used as data as well as log text.
        	endpoint = WebServiceReflector.findEndpoint(wrappedObjectLabel, messages[0]);

			if(logger.isDebugEnabled())
			{
				logger.debug(messages[5]+endpoint+"");
			}

        	// An endpoint rejected here stops tracking before the base class is called, so no
        	// context is created.
        	if(StringUtils.isEmpty(endpoint))
            {
        		return null;
            }
            boolean isHttpEndpoint = TransactionMonitorService.getInstance().isHttpEndpoint(endpoint);

        	if(logger.isDebugEnabled())
        	{
        		logger.debug(messages[6]);
        	}
            
        	// The base context is created only after every endpoint check has passed.
        	Object contextObj = super.onMethodBeginTracked(invokedObject, className, methodName, parameterValues, methodId);

            return FlagEncoder.encodeFlag(contextObj, isHttpEndpoint);
        } 
        catch (Throwable e)
        {
        	// Any Throwable from reflection, the monitor service or the base class is logged as a
        	// warning and turns into a null result.
        	logger.warn(messages[2],e);
            return null;
        }
        
    }
	
	// Adjusts a single-character constant before it is decoded
	private static char[] xorPrepare(String str) 
	{
		// Only a one-character input is changed, by XOR with one fixed value. Empty and longer
		// inputs go to xorDecode unchanged.
		char[] strChars = str.toCharArray();
		if(strChars.length == 1)
		{
			strChars[0] = (char)(strChars[0] ^ 0x42);
		}

		return strChars;
	}

	// Decodes a string constant with a repeating five-value XOR key
	private static String xorDecode(char[] value) 
	{
		char[] valueCharstoDecrypt = value;

		for(int i = 0; i < valueCharstoDecrypt.length; i++) 
		{
			char baseChar = valueCharstoDecrypt[i];
			char keyChar = 0;
			// The key cycles with i % 5. For example, index 7 gives 2 and so key 42.
			int num = i % 5;

			switch(num)
			{
				case 0:
					keyChar = 45;
					break;
				case 1:
					keyChar = 14;
					break;
				case 2:
					keyChar = 42;
					break;
				case 3:
					keyChar = 5;
					break;
				default:
					keyChar = 66;
					break;
			}

			baseChar = (char)(baseChar ^ keyChar);
			valueCharstoDecrypt[i] = baseChar;
		}

		// The array is changed in place, and the result is interned so equal decoded constants
		// share one String instance.
		return new String(valueCharstoDecrypt).intern();
	}


}
