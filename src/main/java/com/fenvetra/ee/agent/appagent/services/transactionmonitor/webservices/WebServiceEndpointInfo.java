/*
 * Collects the port, service and operation names of a web service endpoint by reflection on the
 * first argument of an intercepted method. It exposes them through the ExitCallContext getters.
 * The constructor does all the work: the port comes from a no-arg call, and the other two names
 * come from ReflectionUtil.invokeFirst over the lookup key arrays. Any exception stops the
 * remaining lookups, leaving later fields null, and is logged rather than thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * holds info about an endpoint for monitoring invocations
 * 
 */
public class WebServiceEndpointInfo implements ExitCallContext {

    public static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));
    private String serviceName;
    private String operationName;
    private String portName;

	public WebServiceEndpointInfo(MethodExecutionEnvironment mee){
		try{
	        Object[] params = mee.getParamValues();
	        // An empty params array throws ArrayIndexOutOfBoundsException here, which is caught
	        // below and leaves all three fields null.
	        Object service = params[0];
	        portName = (String) ReflectionUtil.invokeNoArg(service, this.strings[4]);
	        
	        if (logger.isDebugEnabled()){
				logger.debug(this.strings[2] + portName);
			}
	        
	        // Passes the whole serviceLookupKeys array to ReflectionUtil.invokeFirst; the result
	        // is cast to String, so a non-String return throws ClassCastException into the catch.
	        serviceName = (String) ReflectionUtil.invokeFirst(service, serviceLookupKeys);
	        if (logger.isDebugEnabled()){
				logger.debug(this.strings[0] + serviceName);
			}
	        
	        operationName = (String) ReflectionUtil.invokeFirst(service, operationLookupKeys);
	        if (logger.isDebugEnabled()){
	        	logger.debug(this.strings[1] + operationName);
	        }
		} catch (Exception e){
			e.printStackTrace();
            logger.warn(this.strings[3], e);
		}

	}
	public String getServiceName() {
		return serviceName;
	}

	public String getOperationName() {
		return operationName;
	}

	public String getPortName() {
		return portName;
	}

	/**
	 * Namespace is not looked up and is always null.
	 */
	public String getNamespace(){
		return null;
	}

	/**
	 * Static fields are set in textual order at class load, before any constructor runs, so the
	 * constructor above can use these arrays and the strings table.
	 */
	public static final String[] serviceLookupKeys = new String[]{
            decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars(""))
    };

	public static final String[] operationLookupKeys = new String[]{
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars(""))
	};
	
	
	/**
	 * Holds five entries: indexes 0 to 2 prefix the debug lines, 3 is the warning text and 4 is
	 * the port getter name passed to invokeNoArg.
	 */
	private static final String[] strings  = new String[5];


	static {
		strings[0] = decodeString(toXorChars(""));
		strings[1] = decodeString(toXorChars(""));
		strings[2] = decodeString(toXorChars(""));
		strings[3] = decodeString(toXorChars(""));
		strings[4] = decodeString(toXorChars(""));
	}
	
    private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= (char) '}';
		}
		return chars;
	}

	private static String decodeString(char[] chars) {
		for (int i = 0, n = chars.length; i < n; i++) {
			char c = chars[i];
			int k = i % 5;
			switch (k) {
				case 0:
					k = 123;
					break;
				case 1:
					k = 75;
					break;
				case 2:
					k = 50;
					break;
				case 3:
					k = 47;
					break;
				default:
					k = 125;
					break;
			}
			chars[i] = (char) (c ^ k);
		}
	
		return new String(chars).intern();
	}

}
