/*
 * Resets the given business transaction registry each time it runs. It logs a trace message first
 * when trace logging is enabled. Any Throwable from the reset is logged as a warning instead of
 * escaping run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.javaspecific.AgentRunnable;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TransactionMonitorTask implements AgentRunnable
{
    private final BusinessTransactionRegistry worker;
    private final Logger logger;

    private static final String[] STRINGS;

    static {
        STRINGS = new String[] {
            decode(""),
            decode(""),
        };
    }

    private static String decode(String in) {
        char[] chars = in.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= ((i % 5) == 0) ? 65 :
                ((i % 5) == 1) ? 44 :
                ((i % 5) == 2) ? 28 :
                ((i % 5) == 3) ? 57 : 59;
        }
        return new String(chars).intern();
    }

    public TransactionMonitorTask(BusinessTransactionRegistry worker, Logger logger)
    {
        this.worker = worker;
        this.logger = logger;
    }

    public void run()
    {
        try {
            // The check skips building the trace call when trace logging is off.
            if (logger.isTraceEnabled())
            {
                logger.trace(STRINGS[1]);
            }

            worker.reset();
        } catch (Throwable e) {
            logger.warn(STRINGS[0], e);
        }
    }
}
