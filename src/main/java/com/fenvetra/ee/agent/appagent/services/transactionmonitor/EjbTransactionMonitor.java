package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.CorrelationContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Transaction monitor to detect EJB entry points.
 */
public class EjbTransactionMonitor extends AbstractTransactionDiscovery
{
    static Logger LOG = Logger.getLogger(decryptString(toXoredChars("")));
    private static EntryPointHandler interceptor = new EjbTransactionMatcher();

    private static final String[] strings = {
            decryptString(toXoredChars("")), decryptString(toXoredChars("")), decryptString(toXoredChars(""))
    };

    public EjbTransactionMonitor(AgentContext agentContext)
    {
        super(agentContext);
    }

    /**
     * Gets the type of the business transaction this rule matches on.
     * 
     * @return The transaction type this instance is managing.
     */
    @Override
    protected BusinessTransactionType getBusinessTransactionType()
    {
        return BusinessTransactionType.EJB;
    }

    /**
     * Get the entry point type of the business transactions this matcher matches.
     * 
     * @return The entry point type of the business transaction this matcher matches.
     */
    @Override
    protected TransactionEntryPointType getEntryPointType()
    {
        return TransactionEntryPointType.EJB;
    }

    /**
     * Gets a matcher that is used to define the entry point for this transaction type.
     */
    @Override
    protected EntryPointHandler getMatchPointMatcher()
    {
        return interceptor;
    }

    /**
     * Called by the superclass to determine, from the correlation context value, if the call is a valid entry point.
     * 
     * @param callInfo The call info of the intercepted call.
     * @return true if the call is a valid transaction entry point.
     */
    @Override
    protected boolean matchesEntryPoint(TransactionContext3 callInfo)
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace(strings[2]);
        }

        String correlationContextValue = CorrelationContext.getInstance().getValue();
        if (correlationContextValue != null)
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug(strings[1] + correlationContextValue + "");
            }

            return isIgnoredName(correlationContextValue);
        }
        else
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug(strings[0]);
            }
        }

        return false;
    }

    // Decodes an obfuscated string constant.
    private static char[] toXoredChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 'Z';
        }
        return chars;
    }

    private static String decryptString(char[] input) {
        char[] chars = input;
        int length = chars.length;
        char[] result = chars;
        for (int i = 0; length > i; i++) {
            result[i] ^= (i % 5 == 0 ? 'e' : (i % 5 == 1) ? 'w' : (i % 5 == 2) ? '}' : (i % 5 == 3) ? '@' : 'Z');
        }
        return new String(result).intern();
    }
}
