/*
 * Handles a server-side method whose first argument is a request object. It reads a correlation
 * header value from that request by reflection and starts a correlation with the transaction
 * monitor when a value is found. onMethodBeginTracked first calls a getter on the request with the
 * correlation header name. If that throws, it logs the error and tries a second path through a
 * session object taken from the request. The byte 1 is returned only when a correlation was
 * started, and onMethodEndTracked ends the correlation for any non-null cls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionTypes;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * This interceptor is used to support correlation on webmethods
 * at the server side level, reading the correlation id from the
 * data request passed as the first parameter.
 */
public class WebMethodsServerCorrelationInterceptor extends AbstractInterceptor {

    /**
     * Ordinal of this class's entry in the fast interceptor registry enum, fixed at class load and
     * returned by getInterceptorId.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.WebMethodsServerCorrelationInterceptor.ordinal();

    private static Logger logger = Logger.getLogger(decodeString(toXorChars("")));
    private static final String description;
    private static final String[] strings;

	static {
		// Holds fourteen entries, indexes 0 to 13, each filled once below and read by index, so
		// adding an entry also means raising this size.
		strings = new String[14];
		description = decodeString(toXorChars(""));
		strings[0] = decodeString(toXorChars(""));
		strings[1] = decodeString(toXorChars(""));
		strings[2] = decodeString(toXorChars(""));
		strings[3] = decodeString(toXorChars(""));
		strings[4] = decodeString(toXorChars(""));
		strings[5] = decodeString(toXorChars(""));
		strings[6] = decodeString(toXorChars(""));
		strings[7] = decodeString(toXorChars(""));
		strings[8] = decodeString(toXorChars(""));
		strings[9] = decodeString(toXorChars(""));
		strings[10] = decodeString(toXorChars(""));
		strings[11] = decodeString(toXorChars(""));
		strings[12] = decodeString(toXorChars(""));
		strings[13] = decodeString(toXorChars(""));
    }

	/**
     * @return the id of this interceptor
     */
	public int getInterceptorId() {
        return interceptorId;
    }

    /** The data request is read from params[0], so the params are needed at method begin
     * @return true
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    /**
     * @return true
     */
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    
    /**
     * Static, so one flag is shared by all instances; it is set only when the session fallback in
     * onMethodBeginTracked fails with a reflection error.
     */
    private static boolean reflectionFailed;


    public Object onMethodBeginTracked(Object cls, String className, String methodName, Object[] params, int objectIndex) {

    	Object serverCorrelationId = null;

    	String serviceHeaderId = "";

    	// params[0] is read without a length check, so the intercepted method must take at least
    	// one argument; params are only present because shouldPassParamsToOnMethodBegin returns
    	// true.
    	Object dataRequest = params[0];
    	if (dataRequest != null){
    		try{
    			// Calls a one-String-argument method on the request, passing the correlation
    			// header name, and keeps the returned object; toString is applied only when it is
    			// handed to startCorrelation.
    			serverCorrelationId = ReflectionUtil.invoke(dataRequest, this.strings[4], ReflectionTypes.SINGLE_STRING, CorrelationHeaders.CORRELATION_HEADER);
    			
    			// Service headers are fetched only for the debug line below; a reflection error
    			// here is logged as a warning (unless suppressed) and does not stop correlation.
    			if (logger.isDebugEnabled()){
    				try{
    					Object serviceHeaders = ReflectionUtil.invokeNoArg(dataRequest, this.strings[10]);
    					if (serviceHeaders != null){
    						serviceHeaderId = serviceHeaders.toString();
    					}
    				} catch (ReflectionException2 re){
    					if (!re.isSuppressed()){
        					logger.warn(this.strings[2] + re);
    					}


        			}
    			}
    			
    			
    		} catch (Exception e){
    			// Any exception from the primary lookup leads here, not only reflection errors; it
    			// is logged with the request class and the method context, then the session path
    			// is tried.
    			logger.error(this.strings[1] + dataRequest.getClass() + this.strings[6] + MethodExecutionEnvironment.toString(cls, className, methodName, params) + this.strings[11] + e);

        		//try another method
        		try{
        			// Fallback path: get a session object from the request, then call a one-String
        			// method on it with the same header name.
        			Object serverSession = ReflectionUtil.invokeNoArg(dataRequest, this.strings[12]);
        			if (serverSession != null){
        				serverCorrelationId = ReflectionUtil.invoke(serverSession, this.strings[9], ReflectionTypes.SINGLE_STRING, CorrelationHeaders.CORRELATION_HEADER);
        				// Returns right after the session lookup, so neither the debug line nor
        				// startCorrelation below runs on this path.
        				return null;
        			} else {
        				logger.debug(this.strings[5]);
        			}

        		} catch (ReflectionException2 re2){
        			if (!re2.isSuppressed()){
        				logger.error(this.strings[0] + re2);
        			}
        			WebMethodsServerCorrelationInterceptor.reflectionFailed = true;
        		}

    		}

    		if (logger.isDebugEnabled()){
    			logger.debug(this.strings[7] + serverCorrelationId + this.strings[3] + serviceHeaderId);
    		}
    		

    		// A correlation starts only for a non-null id; when startCorrelation reports false,
    		// the method falls through and returns null.
    		if (serverCorrelationId != null){
    			boolean correlated = TransactionMonitorService4.getInstance().startCorrelation(serverCorrelationId.toString());
    			if (correlated){
    				return (byte) 1;
    			}            			
    		}

    	} else {
    		// A null first argument is logged at info level and nothing is correlated.
    		logger.info(this.strings[8]);
    	}

        return null;
    }

    public void onMethodEndTracked(Object cls, Object obj, String className, String methodName, Object[] params, Throwable throwable, Object rootContextInfo, int objectIndex){
        // Returns without ending anything when cls is null; otherwise endCorrelation runs without
        // checking rootContextInfo or what onMethodBeginTracked returned.
        if (cls == null){ return; }

		TransactionMonitorService4.getInstance().endCorrelation();

    }

    /**
     * @return name of interceptor
     */
    public String getName() {
        return this.strings[13];
    }

    public String getDescription() {
        return description;
    }

    public int getPriority() {
        return 9901;
    }

    /**
     * Turns the string into a char array, XORing the character first when the string has exactly
     * one; other lengths pass through unchanged.
     */
    private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= (char) 'J';
		}
		return chars;
	}

	/**
	 * XORs each char in place with one of five keys chosen by its index mod 5, then interns the
	 * result, so equal results share one String instance.
	 */
	private static String decodeString(char[] chars) {
		for (int i = 0, n = chars.length; i < n; i++) {
			char c = chars[i];
			int k = i % 5;
			switch (k) {
			case 0:
				k = 59;
				break;
			case 1:
				k = 88;
				break;
			case 2:
				k = 54;
				break;
			case 3:
				k = 74;
				break;
			default:
				k = 74;
				break;
			}
			chars[i] = (char) (c ^ k);
		}

		return new String(chars).intern();
	}

}
