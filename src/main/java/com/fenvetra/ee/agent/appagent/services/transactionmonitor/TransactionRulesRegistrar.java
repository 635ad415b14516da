/*
 * Registers two instrumentation rules, each tying an interceptor class to one method of one target
 * class. registerRules handles the NamingManagerInterceptor rule first and then the
 * InitialContextInterceptor rule. Each rule binds the interceptor class by name in
 * InterceptorClassRegistryBoot, adds a method-level InterceptorBinding, and adds a class matcher
 * for the same class name, all using exact string matching. Target names come from the static
 * initializers. After registration and logging, the shared AgentFlags.toggleFlag may be flipped.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TransactionRulesRegistrar {
	private static final String mbInterceptorClassName;
	private static final String nbInterceptorClassName;

	static {
		mbInterceptorClassName = xorDecode(toXorChars(""));
		nbInterceptorClassName = xorDecode(toXorChars(""));
	}

	/**
	 * Assigned in the second static block, which runs after the messages initializer above it in
	 * textual order.
	 */
	static Logger logger;
	private static final String[] messages = { xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")) };

	static {
		logger = Logger.getLogger(xorDecode(toXorChars("")));
	}

	public void registerRules(InstrumentationContext context,
			SnapshotService2 _snapshotService) {
		// Read before registration, so only its value at entry decides whether the toggle happens.
		boolean se = AgentFlags.toggleOnRegister;
		registerNbRule(context);
		registerMbRule(context);
		TransactionRulesRegistrar.logger.info(messages[0]);
		if (se)
			AgentFlags.toggleFlag = (!(AgentFlags.toggleFlag));
	}

	private void registerNbRule(InstrumentationContext context) {
		// Binds the interceptor class under its fully qualified name before any binding refers to
		// it.
		InterceptorClassRegistryBoot.bindClass(
				NamingManagerInterceptor.class.getName(),
				NamingManagerInterceptor.class);
		// Matches one method by exact name on the target class.
		MethodMatcher2 mm = new MethodMatcher2(nbInterceptorClassName,
				new StringMatch(StringMatchType.EQUALS, messages[1]));
		InterceptorBinding ib = new InterceptorBinding(mm,
				NamingManagerInterceptor.class);
		context.getBindingRegistry().addBinding(ib);
		// The class matcher uses the same exact class name, so the class-level and method-level
		// matching both target the same class.
		context.getBindingRegistry().addClassMatcher(
				new ClassMatcher3(new StringMatch(StringMatchType.EQUALS,
						nbInterceptorClassName)));
	}

	private void registerMbRule(InstrumentationContext context) {
		InterceptorClassRegistryBoot.bindClass(
				InitialContextInterceptor.class.getName(),
				InitialContextInterceptor.class);
		// Matches one method by exact name on the second target class.
		MethodMatcher2 mm = new MethodMatcher2(mbInterceptorClassName,
				new StringMatch(StringMatchType.EQUALS, messages[2]));
		InterceptorBinding ib = new InterceptorBinding(mm,
				InitialContextInterceptor.class);
		context.getBindingRegistry().addBinding(ib);
		context.getBindingRegistry().addClassMatcher(
				new ClassMatcher3(new StringMatch(StringMatchType.EQUALS,
						mbInterceptorClassName)));
	}

	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			char first = chars[0];
			first = (char) (first ^ 78);
			chars[0] = first;
		}
		return chars;
	}

	/**
	 * An in-place XOR with one of five keys chosen by index modulo 5, then interning.
	 */
	private static String xorDecode(char[] chars) {
		final int length = chars.length;
		for (int i = 0; (length > i); i += 1) {
			char c = chars[i];
			final int keyIndex = i % 5;
			char key;
			switch (keyIndex) {
			case 0:
				key = (char) 127;
				break;
			case 1:
				key = (char) 49;
				break;
			case 2:
				key = (char) 93;
				break;
			case 3:
				key = (char) 27;
				break;
			default:
				key = (char) 78;
			}
			c = (char) (c ^ key);
			chars[i] = c;
		}

		return new String(chars).intern();
	}
}
