package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.controller.api.dto.ILogAppenderConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class AbstractLogAppenderInterceptor extends AbstractInterceptor {

	private static final String[] messages = { decodeString("".toCharArray()), decodeString("".toCharArray()) };

	protected abstract String getConfigKey();

	protected abstract int getAppenderIndex();

	protected abstract Logger getLogger();

	@Override
	public Object onMethodBeginTracked(Object objectIntercepted, String className, String methodName, Object[] params, int id) {
		ILogAppenderConfig logAppenderConfig = TransactionMonitorService4.getInstance().getLogAppenderConfig(getConfigKey());

		if (logAppenderConfig != null) {
			String appender = ReflectiveFieldAccessor.readStringField(objectIntercepted, getAppenderIndex());

			if (appender != null) {
				String pattern = logAppenderConfig.getPatternForAppender(appender);

				if (pattern != null) {
					getLogger().info(messages[1] + pattern + messages[0] + appender);
					ReflectiveFieldAccessor.writeStringField(pattern, objectIntercepted, getAppenderIndex());
				}
			}
		}
		return null;
	}

	@Override
	public void onMethodEndTracked(Object obj, Object retVal, String className, String methodName, Object[] params, Throwable exception, Object state,
			int id) {
	}

	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		return true;
	}

	@Override
	public boolean shouldCallOnMethodEnd() {
		return true;
	}

	private static String decodeString(char[] chars) {
		char[] buffer = chars;
		int length = buffer.length;
		int index = 0;
		while (true) {
			int limit = length;
			if (limit > index) {
				char[] target = buffer;
				int position = index;
				target[position] = (char) (target[position] ^ "a\u0006\u001cq9".charAt(index % "a\u0006\u001cq9".length()));
				index++;
				length = limit;
			} else {
				return new String(buffer).intern();
			}
		}
	}
}
