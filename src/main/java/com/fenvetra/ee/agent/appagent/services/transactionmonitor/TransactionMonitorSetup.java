/*
 * Builds and starts bytecode instrumentation for JRuby HTTP calls. The constructor registers
 * JRubyNetHttpInterceptor with the interceptor class registry, then creates an InterceptorEngine
 * from an InstrumentationDefinition holding two bindings. The first ties classes selected by a
 * name and method pattern to JRubyNetHttpInterceptor; the second ties classes accepted by
 * ServiceClassMatcher to JRubyHttpCorrelationInterceptor. Both carry a NameSetMatcher over the
 * single targetClassName. start() only delegates to the engine, so it must come after
 * construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationDefinition;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchAllMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.NameSetMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMatchCondition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.JRubyHttpCorrelationInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class TransactionMonitorSetup
{
    public TransactionMonitorSetup(InstrumentationContext transformationUtil)
    {
		{
			boolean savedState;
			// Saves AgentFlags.stateUe before setup; if AgentFlags.stateA is true afterwards, the
			// flag is set to the opposite of that saved value.
			savedState = AgentFlags.stateUe;
			// Registers the interceptor class under its fully qualified name before the engine
			// that uses these bindings is created.
			bindInterceptors();
			engine = new InterceptorEngine(logger, transformationUtil, buildConfig());
			if (AgentFlags.stateA)
				AgentFlags.stateUe = !savedState;

		}
    }

    public void start()
    {
        engine.start();
    }

    private void bindInterceptors()
    {
        InterceptorClassRegistryBoot.bindClass(com.fenvetra.ee.agent.appagent.services.transactionmonitor.JRubyNetHttpInterceptor.class.getName(), com.fenvetra.ee.agent.appagent.services.transactionmonitor.JRubyNetHttpInterceptor.class);
    }

    private InstrumentationDefinition buildConfig()
    {
        Set bindings = new HashSet();
        // One StringMatch, built from strings[1] and matchPattern, drives both the method
        // condition and the class name matcher.
        StringMatch match = new StringMatch(strings[1], matchPattern);
        StringMatchCondition methodMatcher = new StringMatchCondition(match);
        ClassNameMatcher classNameMatcher = new ClassNameMatcher(match);
        ByteCodeClassFilter filter = new ByteCodeClassFilter();
        ClassMatcher2 classMatcher = new ClassMatcher2(methodMatcher, classNameMatcher, filter, new NameSetMatcher(Collections.singleton(targetClassName)));
        bindings.add(new InterceptorBinding(classMatcher, JRubyNetHttpInterceptor.class));
        ServiceClassMatcher serviceClassMatcher = new ServiceClassMatcher(this);
        // MatchAllMatcher takes the place that the first binding gives to the class name matcher,
        // so here ServiceClassMatcher supplies the class test.
        ClassMatcher2 serviceClassMatcher2 = new ClassMatcher2(serviceClassMatcher, new MatchAllMatcher(), new ByteCodeClassFilter(), new NameSetMatcher(Collections.singleton(targetClassName)));
        bindings.add(new InterceptorBinding(serviceClassMatcher2, JRubyHttpCorrelationInterceptor.class));

        // strings[0] names the definition handed to the engine.
        return new InstrumentationDefinition(strings[0], bindings);
    }

    private final InterceptorEngine engine;
    private static Logger logger;

    /** XOR key used to unmask the class's strings */
    private static final int[] XOR_KEY = { 59, 93, 2, 84, 30 };
    /**
     * These initializers run in textual order after XOR_KEY; moving the key below them would leave
     * it null while decoding.
     */
    private static final String matchPattern = xorDecode(toXorChars(""));
    private static final String targetClassName = xorDecode(toXorChars(""));
    private static final String[] strings = { xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")) };
    /**
     * Initialize the logger
     */
    static
    {
    	logger = Logger.getLogger(xorDecode(toXorChars("")));
    }

   private static char[] toXorChars(String encoded)
   {
	   char[] chars;
	   // A one-character input is XORed with 30 before xorDecode XORs it again; other lengths pass
	   // through unchanged.
	   if ((chars = encoded.toCharArray()).length == 1) {
		   chars[0]  = (char)(chars[0] ^ 30);
	   }
	   return chars;
   }

   private static String xorDecode(char[] encodedCharArr)
   {
       // XORs each character in place with XOR_KEY[index % 5], e.g. index 7 uses XOR_KEY[2], then
       // interns the result.
       for (int index = 0; index < encodedCharArr.length; index++)
       {
           encodedCharArr[index] = (char)(encodedCharArr[index] ^ XOR_KEY[index % 5]);
       }
       return (new String(encodedCharArr)).intern();
   }

}
