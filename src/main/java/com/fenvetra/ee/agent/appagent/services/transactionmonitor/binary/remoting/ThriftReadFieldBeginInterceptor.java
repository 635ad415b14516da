/*
 * After a Thrift field-begin read returns, takes the field id from the returned field object. When
 * the id equals BinaryRemotingBciSetup.SHORT_MIN_VALUE, it resets the correlation reader
 * interceptor's shared state so the next payload can be read. The id normally comes through the
 * IThriftProtocolTField interface. If that cast fails, the field named stringTable[1] is read by
 * reflection, and a static flag switches later calls straight to reflection. The flag starts from
 * a system property, with false as the default.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.boot.intf.IThriftProtocolTField;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.SystemProperties;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Watches thrift field reads and resets the correlation reader state
 * when the correlation field is read.
 */
public class ThriftReadFieldBeginInterceptor extends AbstractInterceptor {
	
	private static final Logger log = Logger.getLogger(decodeChars(prepareChars("")));
    private static final String interceptorName;
    private static final String interceptorDescription;
	private static final int interceptorId;
	/**
	 * Not final: set to true after the first ClassCastException and kept for the rest of the
	 * class's life.
	 */
	private static boolean useReflectionFallback;
	
	private static final String[] stringTable;

	

    /**
     * A single-char input is XORed with 0x41 first; other lengths pass through unchanged.
     */
    private static char[] prepareChars(String s) {
        char[] ret = s.toCharArray();
        if (ret.length == 1) {
            ret[0] = (char) (ret[0] ^ 0x41);
        }
        return ret;
    }

    /**
     * XORs each char in place with one of five keys chosen by index mod 5 and interns the result.
     */
    private static String decodeChars(char[] chars) {
        char[] ret = chars;
        for (int n = (chars).length, i = 0; n > i; i++) {
            (ret)[i] = (char) ((ret)[i] ^ (char) (i % 5 == 0 ? 0x1c : i % 5 == 1 ? 0x08 : i % 5 == 2 ? 0x2f : i % 5 == 3 ? 0x41 : 0x41));
        }
        return new String(ret).intern();
    }
	
	static{
        interceptorName = decodeChars(prepareChars("")); 
        interceptorDescription = decodeChars(prepareChars("")); 
		stringTable =  new String[] {
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars(""))
        };
		interceptorId = FastInterceptorClassRegistry.Id.ThriftReadFieldBeginInterceptor.ordinal();
		// toBoolean is given false as the default, so the interface path is used unless the
		// property turns it on.
		useReflectionFallback = StringUtils.toBoolean(SystemProperties.getProperty(decodeChars(prepareChars(""))), false);
	}
	
	@Override
	public Object onMethodBeginTracked(Object objectPoint, String className, String methodName, Object[] args, int matchRuleId) {
		return null;
	}

	/**
	 * check if the read field is the correlation field, if it is reset the correlation reader.
	 */
	@Override
	public void onMethodEndTracked(Object objectPoint, Object param, String className, String methodName, Object[] args, Throwable throwable, Object readField, int matchRuleId) {
		
        
		// A null return (no field read) is skipped entirely.
		if (null != readField){

			// process thrift input parameter
			Object thriftParam = readField;

			try {
				short fieldId;
				
				try {
					
					if (useReflectionFallback){
						// Reflective read of the field named stringTable[1]; its value is cast to
						// Short and unboxed.
						fieldId = Short.valueOf((Short)ReflectionUtil.getFieldValue(thriftParam, stringTable[1], true));
						
						if (AgentFlags.primaryFlag){
							fieldId = ((IThriftProtocolTField)thriftParam).getId();
						}
						
					}else{
						fieldId = ((IThriftProtocolTField) thriftParam).getId();
	            }
				} catch (ClassCastException castException){
					
					// On a cast failure the id is read by reflection, and the flag makes later
					// calls skip the cast attempt.
					fieldId = Short.valueOf((Short)ReflectionUtil.getFieldValue(thriftParam, stringTable[1], true));
					useReflectionFallback = true;
				}
				
				// Boxed values are compared with equals, so the short values are compared, not
				// object identity.
				if (BinaryRemotingBciSetup.SHORT_MIN_VALUE.equals(Short.valueOf(fieldId))){
					// reset correlation header reading.
					ThriftBinaryProtocolCorrelationReaderInterceptor.resetState();
					
					if (log.isDebugEnabled()){
						log.debug(stringTable[0]);
	                }
				}
			} catch (ReflectionException2 e) {
				// Reflection failures are logged only when unexpected; the reader state is then
				// left as it was.
				if (!e.isExpected()) {
					log.error(stringTable[2], e);
				}
			}
		}
		
		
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

	@Override
	public boolean shouldCallOnMethodEnd() {
		return true;
	}
	
	@Override
	public boolean shouldPassReturnValueToOnMethodEnd() {
		return true;
	}

	

}
