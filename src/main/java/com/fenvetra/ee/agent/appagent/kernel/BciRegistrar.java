/*
 * Sets up bytecode instrumentation for a single class whose name is fixed at class load. The
 * constructor binds a new LocalPojoEntryPoint as the fast interceptor instance.
 * registerTransactionInterceptor then registers an exact-name matcher with the transaction
 * monitor's instrumentation context and commits a session that binds a composite matcher to
 * LocalPojoEntryPoint. Every static string, including the logger, comes from the XOR helpers.
 * errorSuffix is set in its own declaration and the rest in the static block at the end.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNamePath;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameSetFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CompositeClassMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.NamedClassMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorServices;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.LocalPojoEntryPoint;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

class BciRegistrar {

	private static final Logger logger;
	private static final String interceptedClassName;
	private static final String excludedPrefix;
	private static final String excludedSuffix;
	private static final String errorSuffix = decodeString(decodeChars(""));

	
	/**
	 * Each construction binds another new LocalPojoEntryPoint, so building this object more than
	 * once rebinds the interceptor instance.
	 */
	BciRegistrar()
	{
		// install the fast interceptor instance
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new LocalPojoEntryPoint());
	}
	void registerTransactionInterceptor()
    {
        // The exact-name matcher is registered with the matcher registry before the session
        // starts.
        NamedClassMatcher bcc = new NamedClassMatcher(new StringMatch(StringMatchType.EQUALS, interceptedClassName));

        try {
            InstrumentationContext ictx = TransactionMonitorServices.getInstance().getInstrumentationContext();
            ictx.getMatcherRegistry().register(bcc);
            // Names in this set are filtered out by ClassNameSetFilter. If the two decoded names
            // are equal, the set holds just one entry.
            Set<String> excludeSet = new HashSet<String>();
            excludeSet.add(BciRegistrar.excludedPrefix);
            excludeSet.add(excludedSuffix);
            // Combines a slash-form path, a dotted-name equality match, a bytecode filter and the
            // exclusion set. The dotted form comes from replacing '/' with '.', so "a/b/C" is
            // matched as "a.b.C".
            CompositeClassMatcher icm = new CompositeClassMatcher(
            		new ClassNamePath(interceptedClassName)
                    ,new ClassNameMatcher(
                    		new StringMatch(StringMatchType.EQUALS, interceptedClassName.replace('/', '.'))
                    	)
                    ,new ByteCodeClassFilter()
                    ,new ClassNameSetFilter(excludeSet)
                    );
            
            InterceptorBinding binding = new InterceptorBinding(
            		icm
                    ,LocalPojoEntryPoint.class
                    );

            // The session is opened, given the binding and then committed, in that order.
            InstrumentationSession session = new InstrumentationSession(logger, ictx, true);
            session.begin();
            session.addBinding(binding);
            session.commit();
        } catch (BciEngineException e) {
            e.log(logger, getClass().getSimpleName() + errorSuffix);
        }
    }
	// XOR string decoding helpers
	private static char[] decodeChars(String prefix) {char[] chars = prefix.toCharArray();if(chars.length == 1){chars[0]=(char)(chars[0]^35);}return chars;}
	/**
	 * decodeChars XORs a single character with 35. decodeString XORs each character in place with
	 * keys cycling by position mod 5 through 10, 21, 65, 35, 35, and interns the result.
	 */
	private static String decodeString(char[] encoded) {for (int i=0, len=encoded.length; i < len; i++) {encoded[i] = (char) (encoded[i] ^ (i % 5 == 0? 10 : (i % 5 == 1? 21 : (i %5 == 2 ? 65 : (i%5 == 3? 35: 35)))));}return new String(encoded).intern();}

	static {excludedPrefix = decodeString(decodeChars(""));interceptedClassName = decodeString(decodeChars(""));excludedSuffix = decodeString(decodeChars(""));logger = Logger.getLogger(decodeString(decodeChars("")));}
}
