package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRegistry;
import com.fenvetra.ee.agent.util.ControlFlags;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TransactionUtils2
{
    private static final String[] strings;

    static {
        String[] tmp = new String[4];
        tmp[0] = xorDecode("".toCharArray());
        tmp[1] = xorDecode("".toCharArray());
        tmp[2] = xorDecode("".toCharArray());
        tmp[3] = xorDecode("".toCharArray());
        strings = tmp;
    }
    
    
    public static AverageAsyncProcessingTimeCounter
    resolveTransaction(TransactionContext ctx, TransactionContext2 transactionMonitorContext, Logger logger, 
    				IConfigurationChannel configChannel, boolean asynchronousTimeSpreadReporting)  {
    	int guard = ControlFlags.countGuard;
    	
        AverageAsyncProcessingTimeCounter counter = 
        		ctx.getCorrelation().getCallStats();

        if (counter == null)  {
        	
            if (!asynchronousTimeSpreadReporting)  {
            	
            	transactionMonitorContext.setCallStats(counter);
            	return counter;            	
                		
            }
            counter = new AverageAsyncProcessingTimeCounter(
                    ctx.getBusinessTransactionId(), AgentContext.getComponentId(), configChannel);

            if (logger.isDebugEnabled())
            {
                logger.debug(strings[2] + counter.getLabel());
            }
            
            ctx.getCorrelation().setCallStats(counter);
            
            if (guard != 0) { ControlFlags.toggleState = !ControlFlags.toggleState; }
            else {
            
            	transactionMonitorContext.setCallStats(counter);
            	return counter;
            }
        }

        if (logger.isDebugEnabled())
        {
            logger.debug(strings[1] + counter.getLabel());
        }

        transactionMonitorContext.setCallStats(counter);
        return counter;
    }

    /**
     * Attaches what the manager resolves for the context's transaction, if a manager is available.
     *
     * @param transactionContext The context to attach the resolved value to.
     */
    public static void attachBusinessTransaction(TransactionContext2 transactionContext)
    {
        final AsyncTransactionConfigManager service = TransactionMonitorService4.getAsyncConfigManager();
        if (service == null)
            return;
        
        transactionContext.setExitStats(service.getOrCreateTransaction(TransactionMonitorService4.getTransactionRegistry().lookup(transactionContext)));
    }

    public static void setTransactionFlags(AverageAsyncProcessingTimeCounter asyncCounter,
                                            ExitStats exitStats, int boot)
    {
        if (asyncCounter != null) {
        	asyncCounter.setFlags(boot);
        }

        if (exitStats != null) {
        	exitStats.setFlags(boot);
        }
    }

    /**
     * Gets the exit stats of the transaction, creating and storing them through the
     * manager if missing, and attaches them to the Transaction Monitor context.
     *
     * @param asynchronousExitStats Flag (usually from contexts). If false, nothing is
     *                              resolved and null is returned
     * @param transactionContext    the BCI context
     * @param transactionMonitorContext the Transaction Monitor specific context
     * @param asyncTransactionConfigManager the manager that creates missing exit stats
     * @return the exit stats, or null if not requested
     */
    public static ExitStats
    resolveOptionalTransaction(boolean asynchronousExitStats,
            TransactionContext transactionContext, TransactionContext2 transactionMonitorContext,
            Logger logger, AsyncTransactionConfigManager asyncTransactionConfigManager)
    {
    	int guard = ControlFlags.countGuard;
    	
        ExitStats exitStats = null;

        if (asynchronousExitStats)
        {
        	exitStats = transactionContext.getCorrelation().getExitStats();

            if (exitStats == null)
            {
                exitStats = asyncTransactionConfigManager.getOrCreateTransaction(transactionContext);
                if (logger.isDebugEnabled())
                {
                    logger.debug(strings[3]
                                    + exitStats.getName());
                }

                transactionContext.getCorrelation().setExitStats(exitStats);
            }
            transactionMonitorContext.setExitStats(exitStats);
        }
        if (ControlFlags.toggleState) {
            guard++;
            ControlFlags.countGuard = guard;
        }
        return exitStats;
    }

    /**
     * Logging for summary and debugging purposes
     *
     * @param logger                    The logger to write to
     * @param transactionMonitorContext The bci context of the Transaction Monitor; nothing is logged if null
     */
    public static void logAsyncTransactionConfig(Logger logger, TransactionContext2 transactionMonitorContext,
                                                 TransactionContext transactionContext, TransactionRegistry tqr)
    {
        if (transactionMonitorContext == null)
        {
            return;
        }

        if (!transactionMonitorContext.isAsync())
        {
            return;
        }

        if (tqr.lookup(transactionMonitorContext) == null)
        {
            return;
        }
        if (!logger.isDebugEnabled())
        {
            return;
        }

        final AsyncTransactionConfig asyncConfig = transactionMonitorContext.getLastThreadOnTier();
        if (asyncConfig == null)
        {
            return;
        }

        if (transactionContext == null)
        {
            return;
        }

        logger.debug(String
                .format(strings[0],
                        transactionContext.getTransactionInfo().describe(),
                        asyncConfig));
    }

    // Decodes with a repeating five-character XOR key
    private static String xorDecode(char[] chars) {
        for (int i = 0, len = chars.length; i < len; ++i)
            chars[i] ^= i % 5 == 0 ? '\u0003'
                : i % 5 == 1 ? '|'
                : i % 5 == 2 ? 'r'
                : i % 5 == 3 ? '='
                : '>';
        return new String(chars).intern();
    }
}
