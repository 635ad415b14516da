/*
 * Hooks Spring web service entry methods into the shared entry-point tracking of
 * AbstractWebServiceEntryPoint, supplying only an identity and a handler. Unlike the JBoss
 * interceptor, it does not override the begin and end callbacks, so no disabled check happens
 * here. The static block fixes the id from the SpringWSInterceptor ordinal and creates one shared
 * SpringCallHandler. It also builds the name and description with an index-mod-5 XOR loop.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class SpringWebServiceInterceptor extends AbstractWebServiceEntryPoint
{

    private static final int interceptorId;
    
    private static final String interceptorName;

    private static final String interceptorDescription;

    private static SpringCallHandler callHandler;
    
    public int getInterceptorId()
    {
        return interceptorId;
    }

    @Override
    protected InterceptionHandler createCallDescriptor()
    {
        // Every call returns the same handler instance created at class load.
        return callHandler;
    }
        
    public String getName()
    {
        return interceptorName;
    }

    public String getDescription()
    {
        return interceptorDescription;
    }

    static
    {
        interceptorId = FastInterceptorClassRegistry.Id.SpringWSInterceptor.ordinal();
        callHandler = new SpringCallHandler();
        char[] nameChars = "".toCharArray();
        for (int i = 0, len = nameChars.length ; i < len; i++)
            nameChars[i] ^= (i%5 == 0 ? 59 : i%5 == 1 ? 98 : i%5 == 2 ? 121 : i%5 == 3 ? 51 : 91);
        interceptorName = new String(nameChars).intern();
        char[] descriptionChars = "".toCharArray();
        for (int i = 0, len = descriptionChars.length ; i < len; i++)
            descriptionChars[i] ^= (i%5 == 0 ? 59 : i%5 == 1 ? 98 : i%5 == 2 ? 121 : i%5 == 3 ? 51 : 91);
        interceptorDescription = new String(descriptionChars).intern();
    }
}
