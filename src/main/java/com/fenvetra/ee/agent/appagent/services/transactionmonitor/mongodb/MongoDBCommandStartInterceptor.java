/*
 * Hooks the start of a MongoDB command event and opens an exit call for it. The event object comes
 * in as the first argument, and the command name is read from it by reflection. The command text
 * is captured too, cut to 200 characters, unless the name matches one configured entry and
 * capture-all is off. The resulting MongoDBExitCall is stored in the thread's transaction context
 * call graph, where MongoDBCommandSucceededInterceptor picks it up. The snapshot and finish hooks
 * both stay off here, so the command is reported only when its success event arrives.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionThreadState;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

public class MongoDBCommandStartInterceptor extends AbstractMongoDBExitCall  implements InterceptorRegistrar
{
    /**
     * Looked up once per instance from the shared backend map; the configuration it supplies is
     * read again on each command start. messages is already filled, because static initialization
     * runs before any instance is created.
     */
    private final MongoDBExitPointDelegate delegate =
            (MongoDBExitPointDelegate)TransactionMonitorService4.backendConfigurableMap.get(messages[0]);

    /**
     * Set in the static block from the ordinal of this interceptor's registry enum entry.
     */
    private static final int interceptorId;
    private static final String name;
    private static final String description;
    private static Logger logger42;

    /**
     * Returning false means the start event gives no snapshot detail; that detail comes from the
     * success interceptor.
     */
    protected boolean isSnapshotSupported()
    {
        return false;
    }

    /**
     * Returning false leaves the exit call open, so it can be closed when the matching success
     * event arrives.
     */
    protected boolean shouldFinish(TransactionNode currentState)
    {
        return false;
    }

    /**
     * Returns null whenever an input is missing, and then no exit call is recorded. The context
     * used here comes from the agent's global accessor; the transactionContext argument is not
     * read.
     */
    protected TransactionNode createState(TransactionThreadState transactionContext, AbstractExitCallInterceptor abstractExitCallInterceptor, Object instance, String className, String methodName, Object[] params, int ordinal)
    {
        if (params == null || params.length < 1)
        {
            logger42.debug(messages[9]);
            return null;
        }

        Object commandStartedEvent = params[0];
        if (commandStartedEvent == null)
        {
            logger42.debug(messages[2]);
            return null;
        }

        final AgentContext ac = (AgentContext)TransactionMonitorService4.getAgentContext();
        TransactionContext2 ctx2 = ac.getTransactionContext();

        if (ctx2 == null)
        {
            logger42.debug(messages[11]);
            return null;
        }

        String commandName = null;
        try
        {
            // Expected reflection failures are dropped quietly and unexpected ones are logged. In
            // both cases commandName stays null, and the method gives up below.
            commandName = (String)ReflectionUtil.readProperty(commandStartedEvent, messages[4], true);
        }
        catch(ReflectionException2 re)
        {
            if (!re.isExpected())
            {
                logger42.error(messages[5], re);
            }
        }

        if (commandName == null)
            {
                logger42.debug(messages[1]);
                return null;
            }

        String bsonData = null;
        final MongoDBConfiguration configuration = delegate.getConfiguration();
        // Example: if the name equals messages[8] and capture-all is off, bsonData stays null. Any
        // other name is always captured.
        if (!commandName.equals(messages[8]) || configuration.isCaptureAll())
        {
            Object allThings = null;
            try
            {
                allThings = ReflectionUtil.readProperty(commandStartedEvent, messages[3]);
            }
            catch(ReflectionException2 re)
            {
                if (!re.isExpected())
                {
                    logger42.error(messages[10], re);
                }
            }
            if (allThings == null)
            {
                logger42.debug(messages[6]);
            }
            else
            {
                bsonData = allThings.toString();
                // Example: a 350-character text keeps its first 200 characters and gets the
                // messages[7] suffix added. A 200-character text is kept whole.
                if (bsonData.length() > 200)
                {
                    bsonData = bsonData.substring(0, 200) + messages[7];
                }
            }
        }
        // bsonData may be null here, either because capture was skipped or because the property
        // could not be read.
        MongoDBExitCall exitCall = MongoDBExitCallFactory.create(logger42, this, commandStartedEvent, bsonData);

        // Replaces whatever call graph the context held before. The success or cleanup interceptor
        // clears it later.
        ctx2.setCallGraph(exitCall);
        return exitCall;
    }

    /**
     * Left empty because isSnapshotSupported returns false.
     */
    protected void reportSnapshot(TransactionNode state, Object instance, String className, String methodName, Object[] args, Throwable throwable, Object transactionContext, SnapshotExitCall snapshotExitCall)
    {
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

    public MongoDBCommandStartInterceptor()
    {
    }

    /**
     * Twelve entries, all filled in the static block before the array is published.
     */
    private static final String[] messages;

    /**
     * XORs each character in place with a key picked by its position modulo 5 (99, 72, 42, 73,
     * 114), then interns the resulting string.
     */
    private static String decodeString(char[] charArray)
    {
        int len = charArray.length;
        for(int i  = 0; i < len; i++)
        switch (i % 5)
        {
        case 0 : charArray[i] ^= 99; break;
        case 1 : charArray[i] ^= 72; break;
        case 2 : charArray[i] ^= 42; break;
        case 3 : charArray[i] ^= 73; break;
        default : charArray[i] ^= 114;
        }
        return new String(charArray).intern();
    }

    /**
     * A one-character input is first XORed with 114. After decodeString applies 99 at index 0, the
     * net change is 114^99 = 17.
     */
    private static char[] stringToChars(String aStr)
    {
        char[] charArray = aStr.toCharArray();
        if (charArray.length == 1) charArray[0] ^= 114;
        return charArray;
    }

    /**
     * The array is fully built before messages is assigned. The logger and id are set last.
     */
    static 
    {
        String[] msgs = new String[12];
        name = decodeString(stringToChars(""));
        description = decodeString(stringToChars(""));
        msgs[0] = decodeString(stringToChars(""));
        msgs[1] = decodeString(stringToChars(""));
        msgs[2] = decodeString(stringToChars(""));
        msgs[3] = decodeString(stringToChars(""));
        msgs[4] = decodeString(stringToChars(""));
        msgs[5] = decodeString(stringToChars(""));
        msgs[6] = decodeString(stringToChars(""));
        msgs[7] = decodeString(stringToChars(""));
        msgs[8] = decodeString(stringToChars(""));
        msgs[9] = decodeString(stringToChars(""));
        msgs[10] = decodeString(stringToChars(""));
        msgs[11] = decodeString(stringToChars(""));
        messages = msgs;

        logger42 = Logger.getLogger(decodeString(stringToChars("")));
        interceptorId = FastInterceptorClassRegistry.Id.MongoDBCommandStartListenerInterceptor.ordinal();
    }
}
