/*
 * Declares a web-service entry-point interceptor with a name, description and id fixed at class
 * load. createCallDescriptor always yields one shared JaxWsHandler.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class WasJaxWsServiceInterceptor extends AbstractWebServiceEntryPoint
{
    private final static String name;
    private final static String description;
    private final static int interceptorId;
    
    static
    {
    	name = "".intern();
    	description = "".intern();
    	// Taken from the enum constant's ordinal, so the value shifts if
    	// FastInterceptorClassRegistry.Id is reordered.
    	interceptorId = FastInterceptorClassRegistry.Id.WASJAXWSServiceInterceptor.ordinal();
    }
                                
    /**
     * This field is static, so all instances share the one handler created at class load.
     */
    private static JaxWsHandler handler = new JaxWsHandler();
    
    public int getInterceptorId()
    {
        return interceptorId;
    }
    
    @Override
    protected InterceptionHandler createCallDescriptor()
    {
        return handler;
    }
    
    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }
}
