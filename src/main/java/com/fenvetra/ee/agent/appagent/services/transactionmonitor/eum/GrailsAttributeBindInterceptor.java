/*
 * Interceptor that, on entry to a tracked method, copies the current EUM context's guid and
 * metadata onto a request-attributes object read by reflection from the invoked object. Only
 * `onMethodBeginTracked` does work, and the flag methods decline parameters, the end callback and
 * return values. Reflection failures are caught and logged as errors unless they are marked
 * ignorable.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionOptions;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class GrailsAttributeBindInterceptor extends AbstractInterceptor {

	private static final Logger logger;
	
	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int interceptorToken) {
		// With the bypass flag false, each labeled block ends after its first matching branch;
		// with it true, control falls through every branch.
		boolean flowBypass = AgentFlags.flowBypass;
		try {
			EUMContext eumContext = TransactionMonitorService4.getContext().getEumContext();
			// Binding happens only for filter requests; other calls just log.
			if (eumContext.isFilterRequest()) {
				Object requestAttributes = null;
				// The field name comes from the string table; a missing field raises
				// `ReflectionException2`, which is handled below.
				requestAttributes = ReflectionUtil.getFieldValue(invokedObject, (String)encodedStrings[2]);
				bind: {
					if (requestAttributes != null) {
						if (logger.isDebugEnabled()) {
							logger.debug((String)encodedStrings[8] + className + "" + methodName);
						}
						// The guid is bound before the metadata string, and each uses its own key
						// from the table.
						this.bindAttribute(requestAttributes, (String)encodedStrings[7], eumContext.getGuid());
						this.bindAttribute(requestAttributes, (String)encodedStrings[1], eumContext.appendMetadata((StringBuilder)null).toString());
						if (!flowBypass) {
							break bind;
						}
					}
					if (logger.isTraceEnabled()) {
						logger.trace((String)encodedStrings[0] + ThreadUtils.threadInfo(Thread.currentThread()));
						if (!flowBypass) {
							break bind;
						}
					}
					if (logger.isDebugEnabled()) {
						// The guard checks debug level, but the message is written at info level.
						logger.info((String)encodedStrings[6]);
					}
				}
				if (!flowBypass) {
					return null;
				}
			}
			if (logger.isTraceEnabled()) {
				logger.trace((String)encodedStrings[5] + ThreadUtils.threadInfo(Thread.currentThread()));
				if (!flowBypass) {
					return null;
				}
			}
			if (logger.isDebugEnabled()) {
				logger.info((String)encodedStrings[3]);
			}
		} catch (ReflectionException2 e) {
			if (!e.isIgnorable()) {
				// Only a fixed message is logged; the exception itself is not passed to the
				// logger.
				logger.error((String)encodedStrings[4]);
			}
		}
		// Always returns null, so no object is handed on to the end callback.
		return null;
	}
	
	@Override
	public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] params, Throwable thrown, Object passAlongObject, int interceptorToken) {
	}
	
	private Object bindAttribute(Object requestAttributes, String key, Object values) throws ReflectionException2 {
		// Calls a method named by table slot 11 on the attributes object, with the key and value
		// as its two arguments.
		return ReflectionUtil.invokeMethod(requestAttributes, (String)encodedStrings[11], ReflectionOptions.INVOKE_FLAGS, new Object[]{key, values});
	}
	
	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		return false;
	}
	
	@Override
	public boolean shouldCallOnMethodEnd() {
		return false;
	}
	
	@Override
	public boolean shouldPassReturnValueToOnMethodEnd() {
		return false;
	}
	
	@Override
	public int getInterceptorId() {
		// The id is the enum ordinal, so reordering that enum changes the id returned here.
		return FastInterceptorClassRegistry.Id.EUMGrailsAttributeBindInterceptor.ordinal();
	}
	
	@Override
	public String getName() {
		return encodedStrings[10];
	}
	
	@Override
	public String getDescription() {
		return encodedStrings[9];
	}

	// Strings shorter than two characters get an extra XOR before decoding.
	private static char[] toChars(String encoded) {
		// Only single-character strings get the extra XOR before `decode`.
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x62;
		}
		return chars;
	}

	// Reverses the XOR encoding of the string table.
	private static String decode(char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0: key = 96; break;
			case 1: key = 118; break;
			case 2: key = 110; break;
			case 3: key = 111; break;
			default: key = 98; break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Twelve entries, indexes 0 to 11.
	 */
	private static final String[] encodedStrings = new String[]{
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))
	  	, decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))
	  	, decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))
	  	};
	static {
		logger = Logger.getLogger(decode(toChars("")));
	}
}
