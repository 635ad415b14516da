/*
 * Puts a string onto an event object and reads it back, both by calling the event's field setter
 * and getter by method name through ReflectionUtil. Both directions use the same field name
 * constant, so a value set by attachExitCallId on the publishing side is what extractExitCallId
 * returns on the receiving side. A reflection failure never reaches the caller: it is logged at
 * debug level only. A failed read then yields null, which callers must treat as having no id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Carries the exit call's id on a broker event: the exit interceptor puts it on the event it publishes, the entry
 * interceptor reads it back on the receiving side. The event is an object of the broker's client library, reached
 * by reflection.
 */
final class CollectionFactory
{
	// The broker client library is not in the tree, and the tree names none of its members, so these are left blank.
	/** The event's method that sets a field by name. */
	private static final String SET_FIELD_METHOD = "";
	/** The event's method that reads a field by name. */
	private static final String GET_FIELD_METHOD = "";
	/** The event field that carries the exit call id. */
	private static final String EXIT_CALL_ID_FIELD = "";

	/**
	 * Parameter types for looking up the setter: the field name and its value, in the same order
	 * as the two arguments that attachExitCallId passes.
	 */
	private static final Class[] SET_FIELD_TYPES = new Class[] {String.class, String.class};
	/**
	 * Parameter type for looking up the getter: only the field name.
	 */
	private static final Class[] GET_FIELD_TYPES = new Class[] {String.class};

	private CollectionFactory()
	{
	}

	/**
	 * On failure the event is left without the id and the publish goes on, because the exception
	 * is swallowed after the debug log.
	 */
	static void attachExitCallId(Logger logger, Object recipient, String exitCallId)
	{
		try {
			ReflectionUtil.invokeMethod(recipient, SET_FIELD_METHOD, SET_FIELD_TYPES, new Object[] {EXIT_CALL_ID_FIELD, exitCallId});
		}
		catch (ReflectionException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Cannot put the exit call id on the broker event", e);
			}
		}
	}

	/**
	 * The getter's result is typed as String through the explicit type argument. Null comes back
	 * both when the event carries no id and when the reflective call fails, so callers cannot tell
	 * these two cases apart.
	 */
	static String extractExitCallId(Logger logger, Object recipient)
	{
		try {
			return ReflectionUtil.<String>invokeMethod(recipient, GET_FIELD_METHOD, GET_FIELD_TYPES, new Object[] {EXIT_CALL_ID_FIELD});
		}
		catch (ReflectionException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Cannot read the exit call id from the broker event", e);
			}
			return null;
		}
	}
}
