/*
 * Clears a MongoDB exit call left behind in the current transaction context once the intercepted
 * method returns. The begin hook does nothing and returns no state. The end hook gets the context
 * through the agent's global accessor, not from its tctx argument. If the context exists and still
 * holds a call graph, it logs at debug level and sets the call graph to null; otherwise it only
 * traces.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ActiveExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Last ditch cleanup: clears any call graph still held in the snapshot
 * context so that no in-memory references linger.
 */
public class MongoDBLastDitchCleanupInterceptor extends AbstractInterceptor implements InterceptorRegistrar
{
    private static final int interceptorId;
    private static final String name;
    private static final String description;

    private static final String[] messages;
    private static Logger logger;


    /**
     * Returns no state, so the end hook has nothing carried over from the start.
     */
    public Object onMethodBeginTracked(Object replicaSetMonitor, String replicaSetMonitorClass, String instrumentedMethodName, Object[] args, int ordinal)
    {
        return null;
    }

    /**
     * None of the arguments are read, including the throwable.
     */
    public void onMethodEndTracked(final Object replicaSetMonitor, Object o, String s, String s1, Object[] objects, Throwable throwable, final Object tctx, int ordinal)
    {
        final AgentContext agentContext = (AgentContext)TransactionMonitorService4.getAgentContext();
        final TransactionContext2 runtimeState = agentContext.getTransactionContext();
        // A missing context or an empty call graph is the usual case, so only trace-level logging
        // is used.
        if (runtimeState == null)
        {
            logger.trace(messages[2]);
            return;
        }
        final ActiveExitCall activeExitCall = runtimeState.getCallGraph();
        if (activeExitCall == null)
        {
            logger.trace(messages[0]);
            return;
        }
        logger.debug(messages[1]);
        // Clears the same slot the start interceptor fills and the success interceptor reads.
        runtimeState.setCallGraph(null);
    }

    /**
     * Asks for the end callback, which is where all the work is done.
     */
    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }

    public int getInterceptorId()
    {
        return interceptorId;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * A one-character input is XORed with 110 before decoding.
     */
    private static char[] stringToChars(String aStr)
    {
        char[] charArray = aStr.toCharArray();
        if (charArray.length == 1) charArray[0] ^= 110;
        return charArray;
    }

    /**
     * Position-keyed XOR (32, 64, 35, 25, 110 by index modulo 5), done in place, and the result is
     * interned.
     */
    private static String decodeString(char[] charArray)
    {
        int len = charArray.length;
        for(int i  = 0; i < len; i++)
        switch (i % 5)
        {
        case 0 : charArray[i] ^= 32; break;
        case 1 : charArray[i] ^= 64; break;
        case 2 : charArray[i] ^= 35; break;
        case 3 : charArray[i] ^= 25; break;
        default : charArray[i] ^= 110;
        }
        return new String(charArray).intern();
    }


    /**
     * Three messages, then the logger, then the registry ordinal.
     */
    static
    {
        String[] msgs = new String[3];
        name = decodeString(stringToChars(""));
        description = decodeString(stringToChars(""));
        msgs[0] = decodeString(stringToChars(""));
        msgs[1] = decodeString(stringToChars(""));
        msgs[2] = decodeString(stringToChars(""));
        messages = msgs;

        logger = Logger.getLogger(decodeString(stringToChars("")));
        interceptorId = FastInterceptorClassRegistry.Id.MongoDBLastDitchCleanupInterceptor.ordinal();
    }
}
