/*
 * Before a tracked Thrift message write begins, clears the state of
 * ThriftBinaryProtocolCorrelationWriter, so every new message starts from cleared writer state,
 * and logs this at debug level. The end hook does nothing. The name, description and logger name
 * come from the class's string decoder, and the id is the registry ordinal.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Clears the state of the thrift protocol binary correlation writer when a message write begins.
 */
public class ThriftMessageWriteBeginInterceptor extends AbstractInterceptor {

	
	private static final String interceptorName;
	private static final String interceptorDescription;
	private static final Logger log;
	private static final int interceptorId;
	private static final String debugMessage = decodeChars(prepareChars(""));

	
	static{
		interceptorDescription = decodeChars(prepareChars(""));
		interceptorName = decodeChars(prepareChars(""));
		log = Logger.getLogger(decodeChars(prepareChars("")));
		interceptorId = FastInterceptorClassRegistry.Id.ThriftMessageWriteBeginInterceptor.ordinal();
	}
	
	@Override
	public Object onMethodBeginTracked(Object objectPoint, String className, String methodName, Object[] args, int matchRuleId) {
		
		// Cleared on every call, before and regardless of the debug check.
		ThriftBinaryProtocolCorrelationWriter.clearState();
		if (log.isDebugEnabled()){
			log.debug(debugMessage);
		}
		
		// Null state object; the end hook ignores it.
		return null;
	}
	
	@Override
	public void onMethodEndTracked(Object objectPoint, Object param, String className, String methodName, Object[] args, Throwable throwable,
			Object returnValue, int matchRuleId) {
		;
	}
	

	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	public String getName() {
		return interceptorName;
	}

	@Override
	public String getDescription() {
		return interceptorDescription;
	}

    /**
     * A single-char input is XORed with 0x13 first; other lengths pass through unchanged.
     */
    private static char[] prepareChars(String s) {
        char[] ret = s.toCharArray();
        if (ret.length == 1) {
            ret[0] = (char) (ret[0] ^ 0x13);
        }
        return ret;
    }

    /**
     * XORs each char in place with one of five keys chosen by index mod 5 and interns the result.
     */
    private static String decodeChars(char[] chars) {
        char[] ret = chars;
        for (int n = (chars).length, i = 0; n > i; i++) {
            (ret)[i] = (char) ((ret)[i] ^ (char) (i % 5 == 0 ? 0x72 : i % 5 == 1 ? 0x49 : i % 5 == 2 ? 0x71 : i % 5 == 3 ? 0x6d : 0x13));
        }
        return new String(ret).intern();
    }

	
}
