/*
 * Interceptor that maps an outgoing callback to an identifier. getCallbackIdentifier reads a
 * property from the second call parameter by reflection and returns that object when it is
 * non-null. When the parameter is missing, the property is null or reflection fails, it returns
 * the raw callback. The interceptor always asks for parameters at method begin and always reports
 * itself enabled. Its name, description and logger name are built in static initializers, and its
 * id comes from an enum ordinal.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SynapseCallbackIdentificationInterceptor extends
		AbstractInterceptorBase {
	private static final String interceptorName;
	private static final String interceptorDescription;
	private static final String[] messages;

	static {
		String[] messageList = new String[5];
		interceptorName = xorDecode(toXorChars(""));
		interceptorDescription = xorDecode(toXorChars(""));
		messageList[0] = xorDecode(toXorChars(""));
		messageList[1] = xorDecode(toXorChars(""));
		messageList[2] = xorDecode(toXorChars(""));
		messageList[3] = xorDecode(toXorChars(""));
		messageList[4] = xorDecode(toXorChars(""));

		messages = messageList;
	}

	/**
	 * Ordinal of this interceptor's entry in FastInterceptorClassRegistry.Id, so reordering that
	 * enum changes the value getInterceptorId returns.
	 */
	private static final int interceptorId = FastInterceptorClassRegistry.Id.SynapseCallbackIdentificationInterceptor
			.ordinal();

	private static final Logger logger = Logger
			.getLogger(xorDecode(toXorChars("")));

	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		return true;
	}

	@Override
	public Object getCallbackIdentifier(Object rawOutCallback,
			Object[] methodCallParams) {
		// At least two parameters are required, because index 1 holds the callback whose property
		// is read.
		if ((methodCallParams != null) && (methodCallParams.length > 1)) {
			Object axisCallback = methodCallParams[1];
			if (axisCallback != null) {
				try {
					Object axisOperationContext = ReflectionUtil
							.getPropertyValue(axisCallback, messages[0]);
					if (axisOperationContext != null) {
						if (logger.isDebugEnabled()) {
							logger.debug(messages[2]
									+ axisOperationContext.hashCode()
									+ messages[1]);
						}
						return axisOperationContext;
					}
				} catch (ReflectionException2 e) {
					// Only non-recoverable reflection failures produce a warning; recoverable ones
					// fall through quietly to returning the raw callback.
					if (!e.isRecoverable()) {
						logger.warn(messages[4], e);
					}
				}
			}
		}

		// Reached whenever no property value was returned, including after a caught exception.
		logger.debug(messages[3]);

		return rawOutCallback;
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
	protected boolean isInterceptorEnabled() {
		return true;
	}

	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			char first = chars[0];
			first = (char) (first ^ 117);
			chars[0] = first;
		}
		return chars;
	}

	private static String xorDecode(char[] chars) {
		final int length = chars.length;
		for (int i = 0; (length > i); i += 1) {
			char c = chars[i];
			final int keyIndex = i % 5;
			char key;
			switch (keyIndex) {
			case 0:
				key = (char) 63;
				break;
			case 1:
				key = (char) 67;
				break;
			case 2:
				key = (char) 56;
				break;
			case 3:
				key = (char) 68;
				break;
			default:
				key = (char) 117;
			}
			c = (char) (c ^ key);
			chars[i] = c;
		}

		return new String(chars).intern();
	}
}
