/*
 * Turns a JMS listener callback into a JMS transaction entry point. createEntryPoint treats the
 * first parameter as the message, rejects null or non-JMS objects, and fills the JmsMessageInfo
 * that the transaction context returns for the message's class. attachEntryPoint then builds an
 * entry-point name and registers it with the snapshot service under JMS_MESSAGE_LISTENER. Names
 * take a queue or topic prefix by destination type, or messagePrefix plus an object id when the
 * session object is an instance of a class checked by reflection. The first time that class cannot
 * be found, the reflective check is switched off for all later calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CacheHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorLocator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JmsMessageListenerInterceptor extends BaseTransactionInterceptor
{
    private static final int interceptorId;
    public static final String topicPrefix;
    public static final String queuePrefix;
    public static final String messagePrefix;

    private static final String name;
    private static final String description;
    private static final String[] strings;

    /**
     * logger and reflectionAvailable are declared at the bottom of the class but assigned here;
     * their declarations have no initializers, so nothing resets them afterwards.
     */
    static
    {
        strings = new String[5];
        messagePrefix = decode(prepare(""));
        topicPrefix = decode(prepare(""));
        description = decode(prepare(""));
        queuePrefix = decode(prepare(""));
        name = decode(prepare(""));
        strings[0] = decode(prepare(""));
        strings[1] = decode(prepare(""));
        strings[2] = decode(prepare(""));
        strings[3] = decode(prepare(""));
        strings[4] = decode(prepare(""));
        interceptorId = FastInterceptorClassRegistry.Id.MessageListenerInterceptor.ordinal();
        logger = Logger.getLogger(decode(prepare("")));
        // Starts true so the first attachEntryPoint call attempts the reflective instance check.
        reflectionAvailable = true;
    }

    @Override
    protected TransactionContext3 createEntryPoint(TransactionContext txContext, Object invoked, String methodClass, String methodName,
                                              Object[] params, int phase)
    {
        // params[0] is read without a length check, so the intercepted method must take at least
        // one argument; an empty array throws ArrayIndexOutOfBoundsException.
        Object message = params[0];
        if (message == null)
        {
            return null;
        }
        if (!JmsReflectionHelper.isJmsMessage(message))
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(strings[4] + message.getClass().getName()+"");
            }
            return null;
        }
        // The cast relies on findContext returning a JmsMessageInfo for the class key from
        // messageClassOf. That object is then filled in place by initFromSession and returned as
        // the entry point.
        JmsMessageInfo jmsMessageInfo = (JmsMessageInfo)txContext.findContext(JmsReflectionHelper.messageClassOf(message));
        jmsMessageInfo.initFromSession(message, invoked, methodName, logger);
        return jmsMessageInfo;
    }

    @Override
    protected void attachEntryPoint(TransactionContext txContext, String methodClass, TransactionContext3 abstractInfo)
    {
        int flowFlag = AgentFlags.flowFlag ? 1 : 0;
        TransactionMonitor transactionManager = TransactionMonitorLocator.getMonitor();
        // When the snapshot service reports isEnabledFor(methodClass) as true, the method returns
        // without registering anything.
        if (transactionManager.getSnapshotService().isEnabledFor(methodClass))
        {
            return;
        }
        JmsMessageInfo jmsMessageInfo = (JmsMessageInfo)abstractInfo;
        Object message = jmsMessageInfo.getSession();

        boolean collapse = false;
        // The flag is volatile, so once one thread clears it after ClassNotFoundException, later
        // calls on any thread skip the reflective check.
        if (reflectionAvailable)
        {
            try
            {
                // collapse is true when the session object is an instance of the class named by
                // strings[0]. It switches the name from a destination-type prefix to messagePrefix
                // plus the object's id.
                collapse = ReflectionUtil.isInstanceOf(strings[0], message);
            }
            catch (ClassNotFoundException e)
            {
                final String statement = strings[2] + e;
                logger.info(statement);
                reflectionAvailable = false;
            }
        }

        String entryPoint;
        // With flowFlag false there are four cases, and each registers once and returns. QUEUE
        // with collapse gives messagePrefix + id + strings[3] + destination. QUEUE without
        // collapse gives queuePrefix + destination. Non-QUEUE with collapse gives messagePrefix +
        // id + strings[1] + destination. Otherwise the name is topicPrefix + destination; for
        // example, a queue named orders without collapse gives queuePrefix + "orders". With
        // flowFlag true, every case falls through to the topic registration at the end.
        if (jmsMessageInfo.getHeaders().getDestinationType() == MessageDestinationType.QUEUE)
        {
            if (collapse)
            {
                // The id comes from CacheHandler for this specific session object and sits between
                // messagePrefix and the separator constant.
                String id = CacheHandler.getObjectId(message);
                entryPoint = messagePrefix + id + strings[3] + jmsMessageInfo.getHeaders().getDestinationName();
                if (flowFlag == 0)
                {
                    transactionManager.getSnapshotService().register(message.getClass().getName(), CallType.JMS_MESSAGE_LISTENER, entryPoint);
                    return;
                }
            }
            entryPoint = queuePrefix + jmsMessageInfo.getHeaders().getDestinationName();
            if (flowFlag == 0)
            {
                transactionManager.getSnapshotService().register(message.getClass().getName(), CallType.JMS_MESSAGE_LISTENER, entryPoint);
                return;
            }
        }

        if (collapse)
        {
            String id = CacheHandler.getObjectId(message);
            entryPoint = messagePrefix + id + strings[1] + jmsMessageInfo.getHeaders().getDestinationName();
            if (flowFlag == 0)
            {
                transactionManager.getSnapshotService().register(message.getClass().getName(), CallType.JMS_MESSAGE_LISTENER, entryPoint);
                return;
            }
        }
        entryPoint = topicPrefix + jmsMessageInfo.getHeaders().getDestinationName();

        transactionManager.getSnapshotService().register(message.getClass().getName(), CallType.JMS_MESSAGE_LISTENER, entryPoint);
    }

    @Override
    public TransactionEntryPointType getEntryPointType()
    {
        return TransactionEntryPointType.JMS;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    @Override
    public int getPriority()
    {
        return 9800;
    }

    public int getInterceptorId()
    {
        return interceptorId;
    }

    // Decodes the class's XOR-encoded string constants
    private static char[] prepare(String value)
    {
        char[] chars = value.toCharArray();
        // Only a single-character input is altered here, by XOR with 0x2a, before decode applies
        // its cycling key.
        if (chars.length == 1)
        {
            chars[0] ^= 0x2a;
        }
        return chars;
    }

    private static String decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            // Example: index 4 falls to the default case, giving key 42.
            switch (i % 5)
            {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 18;
                    break;
                default:
                    key = 42;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Not final; it is assigned only in the static initializer above.
     */
    private static Logger logger;
    // Cleared once the class checked by reflection turns out to be missing
    private static volatile boolean reflectionAvailable;
}
