/*
 * Closes the exit call opened by MongoDBCommandStartInterceptor when the command succeeds.
 * createState takes the stored MongoDBExitCall out of the thread's transaction context and empties
 * that slot. Because shouldFinish returns true and snapshots are supported, the call is then
 * finished, and reportSnapshot copies its captured command text into the snapshot as the detail
 * string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionThreadState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

public class MongoDBCommandSucceededInterceptor extends AbstractMongoDBExitCall
{
    private static final int interceptorId;
    private static final String name;
    private static final String description;
    private static Logger logger43;

    protected boolean isSnapshotSupported()
    {
        return true;
    }

    protected boolean shouldFinish(TransactionNode currentState)
    {
        return true;
    }

    /**
     * Unlike the start interceptor, this reads the context from the transactionContext argument.
     */
    protected TransactionNode createState(TransactionThreadState transactionContext, AbstractExitCallInterceptor abstractExitCallInterceptor, Object instance, String className, String methodName, Object[] args, int ordinal)
    {
        TransactionContext2 ctx2 = transactionContext.getTransactionContext();
        if (ctx2 == null)
        {
            logger43.debug(messages[0]);
            return null;
        }

        final TransactionSnapshotContext tsc = ctx2;
        // Returns null if nothing was stored. Emptying the slot right after reading means each
        // exit call is handed out at most once, so a repeated success event gets null.
        MongoDBExitCall state = (MongoDBExitCall)tsc.getCallGraph();
        tsc.setCallGraph(null);
        return state;
    }

    protected void reportSnapshot(TransactionNode state, Object instance, String className, String methodName, Object[] args, Throwable throwable, Object transactionContext, SnapshotExitCall snapshotExitCall)
    {
        // Also catches a null state, since instanceof is false for null.
        if (!(state instanceof MongoDBExitCall))
        {
            logger43.debug(messages[1]);
            return;
        }

        final String json = ((MongoDBExitCall)state).getBson();
        // The detail may be null when the start side skipped capture or could not read the
        // command.
        snapshotExitCall.setDetailString(json);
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

    private static final String[] messages;

    /**
     * A one-character input is XORed with 38 before decoding.
     */
    private static char[] stringToChars(String aStr)
    {
        char[] charArray = aStr.toCharArray();
        if (charArray.length == 1) charArray[0] ^= 38;
        return charArray;
    }

    /**
     * Position-keyed XOR (70, 46, 21, 90, 38 by index modulo 5), done in place, and the result is
     * interned.
     */
    private static String decodeString(char[] charArray)
    {
        int len = charArray.length;
        for(int i  = 0; i < len; i++)
        switch (i % 5)
        {
        case 0 : charArray[i] ^= 70; break;
        case 1 : charArray[i] ^= 46; break;
        case 2 : charArray[i] ^= 21; break;
        case 3 : charArray[i] ^= 90; break;
        default : charArray[i] ^= 38;
        }
        return new String(charArray).intern();
    }

    /**
     * Fills both messages, then the logger, then the registry ordinal.
     */
    static
    {
        String[] msgs = new String[2];
        name = decodeString(stringToChars(""));
        description = decodeString(stringToChars(""));
        msgs[0] = decodeString(stringToChars(""));
        msgs[1] = decodeString(stringToChars(""));
        messages = msgs;

        logger43 = Logger.getLogger(decodeString(stringToChars("")));
        interceptorId = FastInterceptorClassRegistry.Id.MongoDBCommandSucceededListenerInterceptor.ordinal();
    }
}
