package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorContext;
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
    resolveTransaction(TransactionContext2 ctx, TransactionMonitorContext transactionMonitorContext, Logger logger, 
    				IConfigurationChannel configChannel, boolean asynchronousTimeSpreadReporting)  {
    	int guard = ControlFlags.countGuard;
    	
        AverageAsyncProcessingTimeCounter counter = 
        		ctx.getAsyncState().getAsyncCounter();

        if (counter == null)  {
        	
            if (!asynchronousTimeSpreadReporting)  {
            	
            	transactionMonitorContext.attach(counter);
            	return counter;            	
                		
            }
            counter = new AverageAsyncProcessingTimeCounter(
                    ctx.getBusinessTransactionId(), ctx.getComponentId(), configChannel);

            if (logger.isDebugEnabled())
            {
                logger.debug(strings[2] + counter.getLabel());
            }
            
            ctx.getAsyncState().setAsyncCounter(counter);
            
            if (guard != 0) { ControlFlags.toggleState = !ControlFlags.toggleState; }
            else {
            
            	transactionMonitorContext.attach(counter);
            	return counter;
            }
        }

        if (logger.isDebugEnabled())
        {
            logger.debug(strings[1] + counter.getLabel());
        }

        transactionMonitorContext.attach(counter);
        return counter;
    }

    /**
     * Attaches what the manager resolves for the context's transaction, if a manager is available.
     *
     * @param transactionContext The context to attach the resolved value to.
     */
    public static void attachBusinessTransaction(TransactionMonitorContext transactionContext)
    {
        final AsyncTransactionConfigManager service = TransactionMonitorService4.getAsyncConfigManager();
        if (service == null)
            return;
        
        transactionContext.attach(service.getOrCreateTransaction(transactionContext.getTransactionContext()));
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
            TransactionContext2 transactionContext, TransactionMonitorContext transactionMonitorContext,
            Logger logger, AsyncTransactionConfigManager asyncTransactionConfigManager)
    {
    	int guard = ControlFlags.countGuard;
    	
        ExitStats exitStats = null;

        if (asynchronousExitStats)
        {
        	exitStats = transactionContext.getAsyncState().getExitStats();

            if (exitStats == null)
            {
                exitStats = asyncTransactionConfigManager.getOrCreateTransaction(transactionContext);
                if (logger.isDebugEnabled())
                {
                    logger.debug(strings[3]
                                    + exitStats.getName());
                }

                transactionContext.getAsyncState().setExitStats(exitStats);
            }
            transactionMonitorContext.attach(exitStats);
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
    public static void logAsyncTransactionConfig(Logger logger, TransactionMonitorContext transactionMonitorContext,
                                                 TransactionContext2 transactionContext, ThreadQueueRegistry tqr)
    {
        if (transactionMonitorContext == null)
        {
            return;
        }

        if (!transactionMonitorContext.isAsynchronous())
        {
            return;
        }

        if (tqr.indexOf(transactionMonitorContext) < 0)
        {
            return;
        }
        if (!logger.isDebugEnabled())
        {
            return;
        }

        final AsyncTransactionConfig asyncConfig = transactionMonitorContext.getAsyncTransactionConfig();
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
