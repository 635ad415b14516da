/*
 * Calls a configured static tracker method by reflection when a transaction begins or ends. The
 * dispatcher uses the two *Safely entry points, which wrap invokeBegin and invokeEnd and turn
 * every Throwable into a logged warning, so no exception reaches the caller. Both paths resolve
 * the class named in GuidMonitorConfig through the loader its ClassLoaderStrategy selects. They
 * look up a public method by name and parameter types and invoke it with a null receiver, so the
 * target method must be static.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class GuidInvoker
{

	private static final Logger	logger;
	private static final String[] messages;

	static {
		messages = (new String[] { decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) });
		logger = Logger.getLogger(decodeString(decodeChars("")));
	}

	/**
	 * A NoSuchMethodException or an InvocationTargetException from the tracker falls into the
	 * Throwable branch, which logs a generic warning and prints the stack trace.
	 */
	public static void invokeBeginSafely(GuidMonitorConfig config, Object tracker, String guid) {
		try {
			invokeBegin(config, tracker, guid);
			return;
		} catch (ClassNotFoundException cnfe) {
			logger.warn(messages[1] + config.getClassName());
			return;
		} catch (IllegalAccessException iae) {
			logger.warn(messages[0] + config.getMethodName());
			return;
		} catch (Throwable t) {
			logger.warn(messages[2]);
			t.printStackTrace();
		}
	}

	public static void invokeEndSafely(GuidMonitorConfig config, Object tracker, String guid) {
		try {
			invokeEnd(config, tracker, guid);
			return;
		} catch (ClassNotFoundException cnfe) {
			logger.warn(messages[1] + config.getClassName());
			return;
		} catch (IllegalAccessException iae) {
			logger.warn(messages[0] + config.getMethodName());
			return;
		} catch (Throwable t) {
			logger.warn(messages[2]);
			t.printStackTrace();
		}
	}

	/**
	 * Calls the end method with the configured argument only; the guid parameter is not passed on.
	 */
	public static void invokeEnd(GuidMonitorConfig config, Object tracker, String guid)
			throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		Class contextTrackerClass;
		String className = config.getClassName();

		ClassLoaderStrategy cl_strategy = config.getClassLoaderStrategy();

		// StrategyIndexMap.caseIndex maps the strategy's ordinal to a case number. Case 1 loads
		// through the thread context class loader, and every other value uses the loader that
		// defined the tracker object's class. Class.forName with true runs the class's static
		// initializers on first load.
		switch (StrategyIndexMap.caseIndex[cl_strategy.ordinal()]) {
			case 1:
				contextTrackerClass = Class.forName(className, true, Thread.currentThread().getContextClassLoader());

				boolean mockActive = AgentFlags.mockActive;
				if (mockActive) {
					contextTrackerClass = Class.forName(className, true, tracker.getClass().getClassLoader());
				}
				break;
			default:
				contextTrackerClass = Class.forName(className, true, tracker.getClass().getClassLoader());
		}

		Method method = contextTrackerClass.getMethod(config.getEndMethodName(), config.getEndParameterTypes());
		// The String is wrapped as a single varargs element, so getEndParameterTypes must describe
		// exactly one parameter or invoke throws.
		method.invoke(null, config.getArgument());
	}

	/**
	 * Calls the begin method with two arguments, the configured argument and the guid, so
	 * getParameterTypes must list two types that accept them.
	 */
	public static void invokeBegin(GuidMonitorConfig config, Object tracker, String guid)
			throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {

		boolean mockActive = AgentFlags.mockActive;
		Class contextTrackerClass;
		String className = config.getClassName();

		ClassLoaderStrategy cl_strategy = config.getClassLoaderStrategy();

		switch (StrategyIndexMap.caseIndex[cl_strategy.ordinal()]) {
			case 1:
				contextTrackerClass = Class.forName(className, true, Thread.currentThread().getContextClassLoader());

				if (mockActive) {
					AgentFlags.mockToggle = !AgentFlags.mockToggle;
					contextTrackerClass = Class.forName(className, true, tracker.getClass().getClassLoader());
				}
				break;
			default:
				contextTrackerClass = Class.forName(className, true, tracker.getClass().getClassLoader());
		}

		Method method = contextTrackerClass.getMethod(config.getMethodName(), config.getParameterTypes());
		method.invoke(null, new Object[] { config.getArgument(), guid });
	}

	/**
	 * Only a one-character input is altered, by XOR with a fixed character; longer inputs are
	 * returned unchanged.
	 */
	private static char[] decodeChars(String string) {
		char[] chars = string.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 'R');
		}
		return chars;
	}

	/**
	 * XORs each character in place with the key character at index modulo key length. For example,
	 * index 7 with a five-character key uses key character 2. The result is interned.
	 */
	private static String decodeString(char[] chars) {
		char[] buffer = chars;
		int length = buffer.length;
		int index = 0;
		while (true) {
			int limit = length;
			if (limit > index) {
				char[] target = buffer;
				int position = index;
				target[position] = (char) (target[position] ^ "1\u001a:\fR".charAt(index % "1\u001a:\fR".length()));
				index++;
				length = limit;
			} else {
				return new String(buffer).intern();
			}
		}
	}

}
