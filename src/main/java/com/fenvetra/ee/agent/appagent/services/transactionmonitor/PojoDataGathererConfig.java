/*
 * Resolves a transaction entry point for an intercepted call through a StrutsActionNameResolver
 * taken from the transaction context, then registers the resolved display name with the agent's
 * call registry. createEntryPoint chooses between two resolver calls: when a class named in the
 * message table loads through the target's class loader and is a supertype of the target's class,
 * it resolves by method from the third and fifth parameters, otherwise from the second and third.
 * The loaded class and the flag that turns this lookup off are static, so every instance shares
 * them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class PojoDataGathererConfig extends BaseTransactionInterceptor {

	private static final int INTERCEPTOR_ID;

	private static Logger           LOG;
	private static final String			 NAME;
	private static final String 		 DESCRIPTION;

	private static final String[] MESSAGES;

	static {
		String[] messages = new String[6];
		NAME = decode(toChars(""));
		DESCRIPTION = decode(toChars(""));
		messages[0] = decode(toChars(""));
		messages[1] = decode(toChars(""));
		messages[2] = decode(toChars(""));
		messages[3] = decode(toChars(""));
		messages[4] = decode(toChars(""));
		messages[5] = decode(toChars(""));
		MESSAGES = messages;
		// The ID is an enum ordinal, so it follows the declaration order of that enum's constants.
		INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.StrutsActionInterceptor
				.ordinal();
		LOG = Logger.getLogger(decode(toChars("")));
		// Starting with no cached class and lookup on makes the first createEntryPoint call try
		// the class load.
		cachedClass = null;
		lookupEnabled = true;
	}

	public int getInterceptorId() {
		return INTERCEPTOR_ID;
	}

	/**
	 * Resolves the entry point for the target.
	 */
	@Override
	protected TransactionContext3 createEntryPoint(TransactionContext context,
			Object target, String className, String methodName, Object[] params, int interceptorId) {

		if (LOG.isDebugEnabled()) {

			// Needs a non-null target: getClass throws here when debug is on, and again in the
			// lookup below.
			LOG.debug(MESSAGES[2] + target.getClass().getName());
		}

		/*
		 * First try the class cast cache approach
		 */
		if (lookupEnabled) {
			try {
				Class targetClass = target.getClass();
				// The class is loaded once, through the loader of the first target seen, and
				// reused for later targets of every instance.
				if (cachedClass == null) {
					ClassLoader loader = targetClass.getClassLoader();
					cachedClass = Class.forName(MESSAGES[4], true, loader);
				}
				if (cachedClass.isAssignableFrom(targetClass)) {
					if (LOG.isDebugEnabled()) {
						LOG.debug(new StringBuilder().append(MESSAGES[3]).append(className).append(MESSAGES[0]).toString());
					}
					// Needs at least five params with a non-null third one; the resolver is
					// fetched from the context on each call.
					return ((StrutsActionNameResolver) context.findContext(StrutsActionNameResolver.class)).resolveByMethod(((params[2].getClass())), params[4]);
				}
			} catch (ClassNotFoundException e) {
				LOG.error(e.getMessage(), e);
				// Nothing in this class sets the flag back, so after one failed load every call
				// takes the fallback below.
				lookupEnabled = false;
			}
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(MESSAGES[1] + className + MESSAGES[0]);
		}

		// Fallback needs at least three params with a non-null second one.
		return ((StrutsActionNameResolver) context.findContext(StrutsActionNameResolver.class)).resolveWithLoader((params[1].getClass()), params[2], true);
	}

	@Override
	protected void attachEntryPoint(TransactionContext context, String className, TransactionContext3 entry) {
		StrutsActionNameResolver nameInfo = (StrutsActionNameResolver) entry;
		// Only entries with a display name are registered, under that name behind a fixed prefix
		// from the message table.
		if (nameInfo != null && nameInfo.getDisplayName() != null) {
			TransactionMonitorService4.getAgentContext().getCallRegistry().register(nameInfo.getTargetClassName(), CallType.STRUTS_ACTION, MESSAGES[5] + nameInfo.getDisplayName());
		}
	}

	@Override
	public TransactionEntryPointType getEntryPointType() {
		return TransactionEntryPointType.STRUTS_ACTION;
	}

	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return DESCRIPTION;
	}

	/** How many frames of the root cause of an error the error details keep, as the controller last set it. */
	private static volatile int maxFramesInRootCause;

	public static void setMaxFramesInRootCause(int max) {
		maxFramesInRootCause = max;
	}

	public static int getMaxFramesInRootCause() {
		return maxFramesInRootCause;
	}

	private static Class cachedClass;

	private static boolean lookupEnabled;

	private static char[] toChars(String text) {
		char[] chars = text.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x5f;
		}
		return chars;
	}

	private static String decode(char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 25;
				break;
			case 1:
				key = 83;
				break;
			case 2:
				key = 73;
				break;
			case 3:
				key = 106;
				break;
			default:
				key = 95;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

}
