/*
 * Registers instrumentation rules that attach two interceptor classes to web-service methods. The
 * constructor binds both interceptor classes in the boot registry and opens an
 * InstrumentationSession over the given context. install then adds all rules inside one
 * begin/commit pair: a start and an end binding to SpringWebServiceInterceptor, two method
 * bindings to SpringWsPostInterceptor, and an exact-match class matcher for each matched name plus
 * two class names. Every name comes from static constants built at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceTransactionConfigurer2
{
    private static final Logger LOG;
    
    public static final String firstClassName;
    public static final String secondClassName;
    public static final String firstMethodName;
    public static final String secondMethodName;
    public static final String startEventName;
    public static final String endEventName;
    public static final String containerName;
    
    private final InstrumentationContext registry;
    private final InstrumentationSession session;
    
    public WebServiceTransactionConfigurer2(InstrumentationContext registry, SnapshotService2 snapshotService)
    {
        // Read on entry. When RuntimeFlags.toggle is set, the value is written back inverted, so
        // each construction under the toggle flips the shared flag.
        boolean inverted = RuntimeFlags.inverted;
        this.registry = registry;
        this.session = new InstrumentationSession(LOG, registry);
        
        // Both classes are bound under their own getName() values during construction, so the
        // binding always happens before install can be called on this instance.
        InterceptorClassRegistryBoot.bindClass(SpringWebServiceInterceptor.class.getName(), SpringWebServiceInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(SpringWsPostInterceptor.class.getName(), SpringWsPostInterceptor.class);
        if (RuntimeFlags.toggle)
        {
            RuntimeFlags.inverted = !inverted;
        }
    }
    
    public void install()
    {
        try
        {
            // Rules are added in this order: start/end bindings, method bindings, then the two
            // class matchers. If any step throws BciEngineException, commit is skipped and the
            // exception is logged with this class's simple name plus failureSuffix.
            session.begin();
            addStartRules();
            addMethodRules();
            registry.getClassRegistry().addClassMatcher(new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, firstClassName)));
            registry.getClassRegistry().addClassMatcher(new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, secondClassName)));
            session.commit();
        }
        catch (BciEngineException e)
        {
            e.log(LOG, getClass().getSimpleName() + failureSuffix);
        }
    }

    private void addMethodRules()
    {
        addRule(firstMethodName);
        addRule(secondMethodName);
    }

    private void addRule(String methodName)
    {
        // Pairs the method name with an EQUALS match on containerName and routes the binding to
        // SpringWsPostInterceptor.
        MethodMatcher2 methodMatcher = new MethodMatcher2(methodName, new StringMatch(StringMatchType.EQUALS, containerName));
        InterceptorBinding binding = new InterceptorBinding(methodMatcher, SpringWsPostInterceptor.class);

        // The class matcher added here matches the method-name string itself, not containerName.
        registry.getClassRegistry().addClassMatcher(new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, methodName)));
        session.addBinding(binding);
    }

    private void addStartRules()
    {
        // Start and end events are built the same way as in addRule but are bound to
        // SpringWebServiceInterceptor.
        MethodMatcher2 startMatcher = new MethodMatcher2(startEventName, new StringMatch(StringMatchType.EQUALS, containerName));
        InterceptorBinding startBinding = new InterceptorBinding(startMatcher, SpringWebServiceInterceptor.class);
        
        registry.getClassRegistry().addClassMatcher(new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, startEventName)));
        session.addBinding(startBinding);
        
        MethodMatcher2 endMatcher = new MethodMatcher2(endEventName, new StringMatch(StringMatchType.EQUALS, containerName));
        InterceptorBinding endBinding = new InterceptorBinding(endMatcher, SpringWebServiceInterceptor.class);
        
        registry.getClassRegistry().addClassMatcher(new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, endEventName)));
        session.addBinding(endBinding);
    }
    
    /**
     * Assigned in its own static block, which runs before the block below because static
     * initializers execute in textual order.
     */
    private static final String failureSuffix;
    	 static
    	    {
         	failureSuffix = xorDecode(toCharArrayXor(""));
    					
    	    };
    static
    {
   
    
    firstClassName = xorDecode(toCharArrayXor(""));
    secondClassName = xorDecode(toCharArrayXor(""));
    firstMethodName = xorDecode(toCharArrayXor(""));
    secondMethodName = xorDecode(toCharArrayXor(""));
    
    startEventName = xorDecode(toCharArrayXor(""));
    endEventName = xorDecode(toCharArrayXor(""));
    containerName = xorDecode(toCharArrayXor(""));
        
    // LOG is assigned last in this block. It is first used by the constructor and install, which
    // run only after class initialization completes.
    LOG = Logger.getLogger(xorDecode(toCharArrayXor("")));
    }
    private static char[] toCharArrayXor(String key) {
		char[] arr = key.toCharArray();
		if(arr.length == 1){
			// A single-character input is XORed with 46 here, and then with the index-0 key 100 in
			// xorDecode.
			int magic = 46;
			arr[0] = (char)(arr[0] ^ magic);
		}
		return arr;
	}

    // Restores an obfuscated string constant with a repeating five-value key.
    private static String xorDecode(char[] arr) {
		for (int i = 0; i < arr.length; i++) {
			int key;
			// Keys cycle as 100, 35, 79, 108, 46 by index modulo 5, so index 6 uses 35 and index 9
			// uses 46.
			switch (i % 5) {
				case 0:
					key = 100;
					break;
				case 1:
					key = 35;
					break;
				case 2:
					key = 79;
					break;
				case 3:
					key = 108;
					break;
				default:
					key = 46;
					break;
			}
			arr[i] = (char)(arr[i] ^ key);
		}
		return new String(arr).intern();
	}

}
