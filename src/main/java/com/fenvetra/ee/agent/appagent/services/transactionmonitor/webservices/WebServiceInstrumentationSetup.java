/*
 * Installs web service instrumentation through the bytecode engine. The constructor creates an
 * InstrumentationSession, registers a servlet call type with the snapshot service and binds the
 * JBossWebServiceInterceptor class under its own class name. install then starts the session, adds
 * an entry binding that ties a MethodMatcher2 built from entryName and an EQUALS match on
 * matchValue to JBossWsEntryInterceptor, and an exit binding that ties a ClassMatchRule built from
 * exitName and the same match to JBossWebServiceInterceptor, and applies both. Engine failures are
 * logged, not thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceInstrumentationSetup {
	private static final Logger LOG;
	public static final String matchValue;
	public static final String exitName;
	public static final String servletName;
	public static final String entryName;
	/**
	 * Created with this class's logger in the constructor; install starts it, adds bindings to it
	 * and applies it.
	 */
	private final InstrumentationSession engine;
	/**
	 * Index 0 is passed with the servlet call type registration, and index 1 is the text appended
	 * to the simple class name in the failure log.
	 */
	private static final String[] decodedStrings;

	static {
		String[] decoded = new String[2];

		matchValue = decodeString(decodeChars(""));
		exitName = decodeString(decodeChars(""));
		servletName = decodeString(decodeChars(""));
		entryName = decodeString(decodeChars(""));
		decoded[0] = decodeString(decodeChars(""));
		decoded[1] = decodeString(decodeChars(""));
		decodedStrings = decoded;

		LOG = Logger.getLogger(decodeString(decodeChars("")));
	}

	public WebServiceInstrumentationSetup(InstrumentationContext bciContext, SnapshotService2 snapshotService) {
		int sleep = AgentFlags.flowCounter;
		engine = new InstrumentationSession(LOG, bciContext);
		// The call type registration and class binding run in the constructor, so they are in
		// place before install is called.
		snapshotService.registerCallType(servletName, CallType.SERVLET, decodedStrings[0]);
		InterceptorClassRegistryBoot.bindClass(JBossWebServiceInterceptor.class.getName(), JBossWebServiceInterceptor.class);
		// Control-flow flag maintenance shared across the agent.
		if (sleep != 0) {
			AgentFlags.flowToggle = !AgentFlags.flowToggle;
		}
	}

	public void install() {
		int sleep = AgentFlags.flowCounter;
		try {
			// Both bindings are added between start and apply, and apply runs once, after both
			// have been added.
			engine.start();

			MethodMatcher2 m = new MethodMatcher2(entryName, new StringMatch(StringMatchType.EQUALS, matchValue));

			InterceptorBinding entryBinding = new InterceptorBinding(m, JBossWsEntryInterceptor.class);

			engine.addBinding(entryBinding);

			ClassMatchRule c = new ClassMatchRule(exitName, new StringMatch(StringMatchType.EQUALS, matchValue));

			InterceptorBinding exitBinding = new InterceptorBinding(c, JBossWebServiceInterceptor.class);

			engine.addBinding(exitBinding);

			engine.apply();
		} catch (BciEngineException ex) {
			ex.logError(LOG, getClass().getSimpleName() + decodedStrings[1]);
		}
		if (AgentFlags.flowToggle) {
			sleep++;
			AgentFlags.flowCounter = sleep;
		}
	}

	// Applies the single-character XOR step before the main decoding.
	private static char[] decodeChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 25);
		}
		return chars;
	}

	// XOR-decodes the characters with a rotating five-value key.
	private static String decodeString(char[] chars) {
		for (int idx = 0; idx < chars.length; idx++) {
			chars[idx] = (char) (chars[idx] ^ (idx % 5 == 0 ? 48 : idx % 5 == 1 ? 127 : idx % 5 == 2 ? 114 : idx % 5 == 3 ? 35 : 25));
		}
		return new String(chars).intern();
	}
}
