/*
 * Turns exit-call rules into bytecode interceptor bindings on the instrumentation engine. The
 * constructor first registers the two interceptor classes, CollectionFactory and
 * AsyncParamCaptureExitCall, under their class names so that bindings added later can name them.
 * registerRules walks the rules. registerRule picks a matcher kind from the rule's POJO match
 * type, using the rule's name as the class pattern and its value as an exact method name.
 * registerInterceptor then binds that matcher to either the async capture interceptor or
 * CollectionFactory in the engine's binding registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilterChain;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class ExitCallInterceptorBinder {

    private static final Logger log = Logger.getLogger(decodeString(encodedToChars("")));
	
	/**
	 * Engine whose binding registry receives every binding; it is set once by the constructor.
	 */
	private InstrumentationContext engine;
	
	public ExitCallInterceptorBinder(InstrumentationContext engine) {
		this.engine = engine;
		
		// Prepare for interceptors
		InterceptorClassRegistryBoot.bindClass(CollectionFactory.class.getName(), CollectionFactory.class);
		InterceptorClassRegistryBoot.bindClass(AsyncParamCaptureExitCall.class.getName(), AsyncParamCaptureExitCall.class);
	}
	
	public void registerRules(List<ExitCallRule> exitCallRules) {
		boolean shortCircuit = RuntimeFlags.shortCircuit;
		// The flag is read once before the loop; with it clear every rule is registered in list
		// order, with it set only the first rule is.
		for (ExitCallRule rule : exitCallRules) {
			registerRule(rule);
			
			if (shortCircuit) return;
		}
	}
	
	private void registerRule(ExitCallRule rule) {
		boolean shortCircuit = RuntimeFlags.shortCircuit;
		
		POJOMatchType pojoMatchType = rule.getMatchType();
		String className = rule.getName();
		String methodName = rule.getValue();
		
		if (log.isDebugEnabled()) {
			log.debug(ExitCallInterceptorBinder.strings[2] + pojoMatchType + "");
		}
		
		// MetricAggregator.matchTypeIndex turns the match type's ordinal into a case number, the
		// same numbers ExitCallRuleRegistry.matchesClass uses for exact class name (1), superclass
		// (2), interface (3) and annotation (4). Each case builds its matcher kind with an
		// exact-equals match on the method name; a number outside 1 to 4 registers nothing.
		switch (MetricAggregator.matchTypeIndex[pojoMatchType.ordinal()]) {
		case 1:
			MethodMatcher2 methodMatcher = new MethodMatcher2(className, new StringMatch(StringMatchType.EQUALS, methodName));
			// Case 1 also echoes the class and method to standard output, in addition to any debug
			// log line.
			System.out.println(ExitCallInterceptorBinder.strings[1] + className + ExitCallInterceptorBinder.strings[0] + methodName);
			registerInterceptor(methodMatcher, rule.isAsync());
			// With the flag clear, each case returns after one registration instead of falling
			// through to the next matcher kind.
			if (!shortCircuit) return;
		case 2:
			ClassFilterChain classFilterChain = new ClassFilterChain(className, new StringMatch(StringMatchType.EQUALS, methodName));
			registerInterceptor(classFilterChain, rule.isAsync());
			if (!shortCircuit) return;
		case 3:
			ClassMatchRule classMatcher = new ClassMatchRule(className, new StringMatch(StringMatchType.EQUALS, methodName));
			registerInterceptor(classMatcher, rule.isAsync());
			if (!shortCircuit) return;
		case 4:
			ClassRule classRule = new ClassRule(className, new StringMatch(StringMatchType.EQUALS, methodName));
			registerInterceptor(classRule, rule.isAsync());
		}
	}
	
	/**
	 * An async rule gets a binding to AsyncParamCaptureExitCall and, with the flag clear, stops
	 * there; otherwise the matcher is bound to CollectionFactory. Any Throwable from addBinding is
	 * caught and logged as a warning, so one failing binding does not abort registerRules or reach
	 * its caller.
	 */
	private void registerInterceptor(ClassMatcher2 matcher, boolean isAsyncCall) {
		if (isAsyncCall) {
			InterceptorBinding binding = new InterceptorBinding(matcher, AsyncParamCaptureExitCall.class);
			try {
				engine.getBindingRegistry().addBinding(binding);
			} catch (Throwable ex) {
				log.warn(ExitCallInterceptorBinder.strings[3], ex);
			}
			if (!RuntimeFlags.shortCircuit) return;
		}
		InterceptorBinding binding = new InterceptorBinding(matcher, CollectionFactory.class);
		try {
			engine.getBindingRegistry().addBinding(binding);
		} catch (Throwable ex) {
			log.warn(ExitCallInterceptorBinder.strings[4], ex);
		}
	}
	
	/**
	 * Returns the string's characters, XOR-adjusting the single character only when the length is
	 * one; other lengths pass through unchanged.
	 */
	private static char[] encodedToChars(String encodedString) {
    	char[] chars = encodedString.toCharArray();
    	if (chars.length == 1) {
    		chars[0] ^= 0x6f;
    	}
    	return chars;
    }
    
    /**
     * XORs each character in place with one of five keys chosen by its index modulo 5, then
     * returns the interned string; the passed array itself is modified.
     */
    private static String decodeString(char[] chars) {
    	for (int i = 0, len = chars.length; i < len; i++) {
    		chars[i] ^= i % 5 == 0 ? 0x44 : i % 5 == 1 ? 0x79 : i % 5 == 2 ? 0x78 : i % 5 == 3 ? 0x53 : 0x6f;
    	}
    	return new String(chars).intern();
    }
    
    /**
     * Log message parts built once at class initialization: indexes 0 and 1 feed the case 1
     * output, 2 the debug line, 3 and 4 the two binding warnings.
     */
    private static final String[] strings = {decodeString(encodedToChars("")),
            decodeString(encodedToChars("")),
            decodeString(encodedToChars("")),
            decodeString(encodedToChars("")),
            decodeString(encodedToChars(""))};
}
