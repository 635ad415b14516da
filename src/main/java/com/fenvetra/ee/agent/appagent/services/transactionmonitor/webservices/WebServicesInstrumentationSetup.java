/*
 * Sets up bytecode instrumentation for web service monitoring. The constructor registers two
 * servlet snapshot entries and binds three interceptor classes by name. instrument() then opens an
 * InstrumentationSession, adds bindings that match classes and methods by exact name, and commits
 * them together. CorrelationInterceptor is bound on each class in interceptedClassNames,
 * SynapseWebServiceInterceptor on two fixed class names, and WebServiceEntryInterceptor2 on each
 * class in servletClassNames. One more pointcut comes from the servlet base class. A
 * BciEngineException at any step is logged rather than thrown, and the commit is then skipped.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.SynapseWebServiceInterceptor;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Binds the web service interceptor classes and adds their pointcuts
 */
public class WebServicesInstrumentationSetup extends AbstractServletInterceptor
{
	private static final Logger logger = Logger.getLogger(xorDecode(xorPrepare("")));
	private static final String servletClassName = xorDecode(xorPrepare(""));
	private static final String servletMethodName = xorDecode(xorPrepare(""));
	private static final String servletPackage = xorDecode(xorPrepare(""));
	
	public static final String anyName = xorDecode(xorPrepare(""));
	private static final String anyClassName = xorDecode(xorPrepare(""));
	
	private static final String pointcutMethodName = xorDecode(xorPrepare(""));
	private static final String esbMethodName = xorDecode(xorPrepare(""));
	/**
	 * Read by position. Index 0 and 1 label the snapshot registrations, 2 is a method name for
	 * correlation bindings, and 3 ends the failure log message.
	 */
	private static final String[] messages = {
			xorDecode(xorPrepare("")),
			xorDecode(xorPrepare("")),
			xorDecode(xorPrepare("")),
			xorDecode(xorPrepare(""))
	};
	/**
	 * Both sets are static and filled once in the static block. Because they are HashSets,
	 * duplicate names collapse and bindings are added in no fixed order.
	 */
	private static Set<String> interceptedClassNames = new HashSet<String>();
	private static Set<String> servletClassNames = new HashSet<String>();
	
	/**
	 * Created once per instance in the constructor and used for every binding added by
	 * instrument().
	 */
	private InstrumentationSession instrumenter;
	private InstrumentationContext classRegistry;


	static{
	    interceptedClassNames.add(xorDecode(xorPrepare("")));
	    interceptedClassNames.add(xorDecode(xorPrepare("")));
	    interceptedClassNames.add(xorDecode(xorPrepare("")));
		interceptedClassNames.add(xorDecode(xorPrepare("")));
	    interceptedClassNames.add(xorDecode(xorPrepare("")));
	    interceptedClassNames.add(xorDecode(xorPrepare("")));
	    interceptedClassNames.add(xorDecode(xorPrepare("")));
	    interceptedClassNames.add(xorDecode(xorPrepare("")));
	    interceptedClassNames.add(xorDecode(xorPrepare("")));
	    interceptedClassNames.add(xorDecode(xorPrepare("")));
	    interceptedClassNames.add(xorDecode(xorPrepare("")));
	    interceptedClassNames.add(xorDecode(xorPrepare("")));
		interceptedClassNames.add(xorDecode(xorPrepare("")));
	    interceptedClassNames.add(xorDecode(xorPrepare("")));
	    interceptedClassNames.add(xorDecode(xorPrepare("")));
	    interceptedClassNames.add(xorDecode(xorPrepare("")));
	    
	    servletClassNames.add(xorDecode(xorPrepare("")));
		servletClassNames.add(xorDecode(xorPrepare("")));
		servletClassNames.add(xorDecode(xorPrepare("")));
		servletClassNames.add(xorDecode(xorPrepare("")));
	    
    }

    public WebServicesInstrumentationSetup(InstrumentationContext classRegistry, SnapshotService2 snapshotService)
    {
        super(classRegistry);
        this.classRegistry = classRegistry;
        this.instrumenter = new InstrumentationSession(logger, this.classRegistry);

        // Both registrations use CallType.SERVLET and happen at construction, before instrument()
        // is called.
        snapshotService.register(servletClassName, CallType.SERVLET, messages[0]);
    	snapshotService.register(servletPackage, CallType.SERVLET, messages[1]);
        
    	// Each interceptor class is bound under the value of its own getName().
    	InterceptorClassRegistryBoot.bindClass(CorrelationInterceptor.class.getName(), CorrelationInterceptor.class);
    	InterceptorClassRegistryBoot.bindClass(WebServiceEntryInterceptor2.class.getName(), WebServiceEntryInterceptor2.class);
    	InterceptorClassRegistryBoot.bindClass(SynapseWebServiceInterceptor.class.getName(), SynapseWebServiceInterceptor.class);
    }

    public void instrument()
    {
        try
        {
            // begin must run before any addBinding. commit is reached only if every step before it
            // completes without throwing.
            instrumenter.begin();
            
            addMonitorPointcuts();
            addServletPointcuts();

			// Inherited from the servlet base class and called while the session is still open,
			// before the commit.
			addPointcut(servletPackage, servletMethodName);

            instrumenter.commit();
        }
        catch (BciEngineException e)
        {
            // The message is the simple class name followed by messages[3].
            e.log(logger, getClass().getSimpleName() + messages[3]);
        }
    }

    private void addMonitorPointcuts()
    {

        // Each class name gets two CorrelationInterceptor bindings: this loop matches the method
        // name anyName, and the next loop matches messages[2].
        for(String iName:interceptedClassNames)
        {
        	StringMatch classNameMatch = new StringMatch(StringMatchType.EQUALS, iName);
        	StringMatch methodNameMatch = new StringMatch(StringMatchType.EQUALS, anyName);
        	MethodMatcher2 matcher = new MethodMatcher2(classNameMatch, methodNameMatch);
        	InterceptorBinding ib = new InterceptorBinding(matcher, CorrelationInterceptor.class);
        	instrumenter.addBinding(ib);
        }
        
        for(String iName:interceptedClassNames)
        {
        	StringMatch classNameMatch = new StringMatch(StringMatchType.EQUALS, iName);
        	StringMatch methodNameMatch = new StringMatch(StringMatchType.EQUALS, messages[2]);
        	MethodMatcher2 matcher = new MethodMatcher2(classNameMatch, methodNameMatch);
        	InterceptorBinding ib = new InterceptorBinding(matcher, CorrelationInterceptor.class);

        	instrumenter.addBinding(ib);
        }

        // Two single bindings for SynapseWebServiceInterceptor follow. The second puts
        // esbMethodName in the class-name slot, with anyName as the method.
        StringMatch classNameMatch = new StringMatch(StringMatchType.EQUALS, anyClassName);
    	StringMatch methodNameMatch = new StringMatch(StringMatchType.EQUALS, anyName);
    	MethodMatcher2 matcher = new MethodMatcher2(classNameMatch, methodNameMatch);
    	InterceptorBinding ib = new InterceptorBinding(matcher, SynapseWebServiceInterceptor.class);
    	instrumenter.addBinding(ib);
    	
    	StringMatch esbClassNameMatch = new StringMatch(StringMatchType.EQUALS, esbMethodName);
    	StringMatch esbMeaneMatch = new StringMatch(StringMatchType.EQUALS, anyName);
    	MethodMatcher2 esbClassMatcher = new MethodMatcher2(esbClassNameMatch, esbMeaneMatch);
    	InterceptorBinding esbIb = new InterceptorBinding(esbClassMatcher, SynapseWebServiceInterceptor.class);
    	instrumenter.addBinding(esbIb);
    }

    private void addServletPointcuts()
    {
        
        // Each servlet class name is matched with the single method pointcutMethodName and bound
        // to WebServiceEntryInterceptor2.
        for(String iName:servletClassNames)
        {
        	StringMatch classNameMatch = new StringMatch(StringMatchType.EQUALS, iName);
        	StringMatch methodNameMatch = new StringMatch(StringMatchType.EQUALS, pointcutMethodName);
        	MethodMatcher2 matcher = new MethodMatcher2(classNameMatch, methodNameMatch);
        	InterceptorBinding ib = new InterceptorBinding(matcher, WebServiceEntryInterceptor2.class);
        	instrumenter.addBinding(ib);
        }
    }

    // Adjusts a single-character constant before it is decoded
    private static char[] xorPrepare(String string)
	{
		
		// Only a one-character input is XORed with one fixed value. Other lengths go to xorDecode
		// unchanged.
		char chars[] = string.toCharArray();
		if (chars.length == 1) 
		{
			chars[0] = (char)(chars[0] ^ 0x35);
		}
		
		return chars;
	}
	
	// Decodes a string constant with a repeating five-value XOR key
	private static String xorDecode(char[] array)
	{
		
		char chars[] = array;
		int k = 0;
		
		for (int i = 0, length = chars.length; i < length; i++) 
		{
			
			// The key is chosen by i % 5. For example, index 3 gives key 125 and index 8 gives the
			// same key.
			switch(i%5) {
			case 0: 
					k = 36;
				break;
			case 1: 
					k = 89;
				break;
			case 2: 
					k = 55;
				break;
			case 3: 
					k = 125;
				break;
			default: 
					k = 53;
		} 
			
			chars[i] = (char)(chars[i] ^ k);
			
		}
		
		// Decoding overwrites the array in place. Interning makes equal decoded constants one
		// instance.
		return new String(chars).intern();
	}

	/**
	 * Gives the servlet base class this class's logger, so its messages go to the same logger.
	 */
	@Override
	protected Logger getLogger() {
		return logger;
	}
}
