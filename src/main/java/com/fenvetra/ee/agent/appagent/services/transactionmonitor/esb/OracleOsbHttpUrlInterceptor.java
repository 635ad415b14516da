/*
 * Builds the exit-call description for an outgoing HTTP connection by pulling a URL out of the
 * intercepted connection object through reflection. The interception flow itself comes from
 * HttpUrlConnectionInterceptor. The static block sets the name, description, logger category,
 * field names and log text once at class load, passing each masked literal through toChars and
 * then decode. createExitInfo reads one field from the connection and follows reflectPath from
 * that value to a URL. It turns the URL into an ExitCallInfo2, or logs the failure and returns
 * null so that no exit is recorded.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.ExitCallInfo2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpUrlConnectionInterceptor;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.URL;

/**
 * Tracks HTTP Requests in Oracle OSB implementation of HttpURLConnection
 */
public class OracleOsbHttpUrlInterceptor extends HttpUrlConnectionInterceptor {
	private static final int interceptorId;
	private static final String name;
	private static final String description;
    private static final String[] reflectPath;
    private static final String[] strings;
	private static Logger logger;
	static {

        name = decode(toChars(""));
        description = decode(toChars(""));
        strings = new String[]{
            decode(toChars("")),
            decode(toChars("")),
        };
		
		// The id is the ordinal of the registry enum constant, so it changes if the constants of
		// that enum are reordered.
		interceptorId = FastInterceptorClassRegistry.Id.OracleOSBHTTPResponseTimeInterceptor.ordinal();
        
        logger = Logger.getLogger(decode(toChars(
                 ""
        )));

        reflectPath = new String[]{
            decode(toChars(""
            )),
            decode(toChars(""
    		))};
	}

	@Override
	protected ExitCallInfo2 createExitInfo(Object invokedOn, String className,
			String methodName, Object[] paramValues) {
		
		URL url;
		
		boolean toggle = RuntimeFlags.toggle; 
		
		try
		{
            Object urlImpl = ReflectionUtil.getField(invokedOn, strings[0], true);
            // reflectPath lists the fields walked in turn from urlImpl. If the end value is not a
            // URL, the cast throws ClassCastException, which the catch below handles like any
            // other failure.
            url = (URL)ReflectionUtil.getFieldPath(urlImpl, reflectPath);
			
			// For a URL with no explicit port, java.net.URL.getPort returns -1, and that value is
			// passed on unchanged.
			return new ExitCallInfo2(url.getProtocol(), url.getHost(), url.getPort(), url, url.getQuery());
		}
		catch (Exception e)
		{
            logger.error(strings[1] + e);
	    	logger.debug(e);
	    	if(RuntimeFlags.toggleEnabled)
	    	{
	    		RuntimeFlags.toggle = !toggle; 
	    	}
	    	return null; // no exit point
		}
	}

	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	// Decodes a masked string constant
	private static char[] toChars(String s) {
		// Only a one-character literal gets this extra XOR; longer literals go to decode
		// untouched.
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x33;
		}
		return chars;
	}

	/**
	 * Modifies the array in place. Each char is XORed with a key chosen by its index modulo 5, so
	 * the keys repeat every five chars; index 7, for example, takes the case 2 key because 7 % 5 =
	 * 2. Interning lets equal decoded constants share one String instance.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 71;
					break;
				case 1:
					key = 50;
					break;
				case 2:
					key = 110;
					break;
				case 3:
					key = 105;
					break;
				default:
					key = 51;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
