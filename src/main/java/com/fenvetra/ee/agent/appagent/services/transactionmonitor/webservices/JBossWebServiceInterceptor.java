/*
 * Hooks JBoss web service entry methods into transaction tracking through the shared logic in
 * AbstractWebServiceEntryPoint. Both the begin and end callbacks return early whenever the
 * transaction monitor service reports that it is disabled. The static initializer fixes the
 * interceptor's id, handler, name and description once, at class load. createCallDescriptor hands
 * back that one shared JBossCallHandler rather than building a new one for each call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;

public class JBossWebServiceInterceptor extends AbstractWebServiceEntryPoint
{

    /**
     * Ordinal of the JBossWSServiceInterceptor entry in the registry's Id enum, so reordering that
     * enum changes this value.
     */
    private static final int interceptorId;
    
    /**
     * One handler instance, created in the static block and returned by every createCallDescriptor
     * call.
     */
    private static JBossCallHandler callHandler;
    
    private static final String interceptorName;

    private static final String interceptorDescription;

    @Override
    public Object onMethodBeginTracked(Object invokedObject,
            String invokedClassName, String methodName, Object[] methodArgs,
            int frameId)
    {
        // Null is the state handed back when tracking is skipped. The end callback checks the
        // disabled flag again on its own.
        if (TransactionMonitorService4.getInstance().isDisabled()) {
            // Tracking is skipped while the agent is disabled
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, invokedClassName, methodName, methodArgs, frameId);
    }
    
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject,
            String invokedClassName, String methodName, Object[] methodArgs,
            Throwable thrownException, Object returnValue, int frameId)
    {
        if (TransactionMonitorService4.getInstance().isDisabled()) {
            // Tracking is skipped while the agent is disabled
            return;
        }
        super.onMethodEndTracked(state, invokedObject, invokedClassName, methodName, methodArgs, thrownException,
                returnValue, frameId);
    }

    public int getInterceptorId()
    {
        return interceptorId;
    }
    
    @Override
    protected InterceptionHandler createCallDescriptor()
    {
        // Returns the shared handler built once at class load, not a fresh descriptor for each
        // call.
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
        interceptorId = FastInterceptorClassRegistry.Id.JBossWSServiceInterceptor.ordinal();
        
        callHandler = new JBossCallHandler();
        
        // Name and description are each built by XORing every character with one of five values,
        // picked by its index modulo 5, and then interned.
        char[] nameChars = "".toCharArray();
        for (int i = 0, len = nameChars.length ; i < len; i++)
            nameChars[i] ^= (i%5 == 0 ? 59 : i%5 == 1 ? 118 : i%5 == 2 ? 47 : i%5 == 3 ? 19 : 104);
        interceptorName = new String(nameChars).intern();
        char[] descriptionChars = "".toCharArray();
        for (int i = 0, len = descriptionChars.length ; i < len; i++)
            descriptionChars[i] ^= (i%5 == 0 ? 59 : i%5 == 1 ? 118 : i%5 == 2 ? 47 : i%5 == 3 ? 19 : 104);
        interceptorDescription = new String(descriptionChars).intern();
    }
}
