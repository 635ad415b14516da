/*
 * Defines a synchronous JMS exit point for transaction monitoring whose overrides report its exit
 * point type, fixed flags, and a name and description built in the static initializer. When a
 * snapshot is taken, populateSnapshot resolves the invoked object to a string through
 * AgentPropertyResolver, stores it as the exit call's detail string and logs it at debug level.
 * Calls routed to unsupportedCall fail with an UnsupportedOperationException that includes the
 * environment.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JmsInvocationExitPoint extends AbstractExitPoint
{
    private static Logger logger;
    private static final String exitName;
    private static final String description;

    @Override
    protected void unsupportedCall(MethodExecutionEnvironment env, TransactionContext2 aTxnContext)
    {
        throw new UnsupportedOperationException(strings[0] + env);
    }

    @Override
    protected void populateSnapshot(MethodExecutionEnvironment env, SnapshotExitCall aExitPoint)
    {
        Object messageObj = env.getInvokedObject();
        // A null invoked object leaves the exit call's detail string untouched and skips
        // resolution and logging.
        if (messageObj == null)
        {
            return;
        }
        String logValue = AgentPropertyResolver.resolveProperty(messageObj);
        aExitPoint.setDetailString(logValue);
        // The guard avoids building the concatenated message when debug logging is off.
        if (logger.isDebugEnabled())
        {
            logger.debug(strings[1] + logValue);
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.JMS;
    }

    @Override
    protected boolean isAsync()
    {
        return false;
    }

    @Override
    protected boolean isSnapshotEnabled()
    {
        return true;
    }

    @Override
    protected boolean isEnabledByDefault()
    {
        return true;
    }

    @Override
    public String getName()
    {
        return exitName;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * Description and exitName must be assigned before the logger is created, because the logger
     * is named after exitName.
     */
    static
    {
        description = decodeString("".toCharArray());
        exitName = decodeString("".toCharArray());
        logger = Logger.getLogger(exitName);
    }

    // Reverses the XOR obfuscation applied to the string constants.
    private static String decodeString(char[] chars)
    {
        // Each char is XORed in place with a key chosen by its position mod 5, cycling through
        // five keys; for example index 7 gives 7 % 5 = 2 and key 39. The result is interned, so
        // equal decoded values share one String instance.
        int length=chars.length;
        for(int index=0;index<length;++index)
        {
            int key;
            switch(index%5)
            {
                case 0:
                {
                    key=73;
                    break;
                }
                case 1:
                {
                    key=81;
                    break;
                }
                case 2:
                {
                    key=39;
                    break;
                }
                case 3:
                {
                    key=89;
                    break;
                }
                default:
                {
                    key=12;
                    break;
                }
            }
            int value=chars[index];
            chars[index]=(char)(value^key);
        }
        return new String(chars).intern();
    }
    /**
     * Initialized after the static block in textual order, which is fine because only instance
     * methods read it and they run after class initialization.
     */
    private static final String[] strings=
    {decodeString("".toCharArray()),decodeString("".toCharArray())};
}
