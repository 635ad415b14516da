/*
 * Holds one logger, created when the class loads and named after this class, and returns that same
 * instance to every caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.util.org.apache.log4j.Logger;

/** The logger of transaction monitoring classes that keep none of their own. */
public final class TransactionMonitorLogging {

    private static final Logger logger = Logger.getLogger(TransactionMonitorLogging.class.getName());

    private TransactionMonitorLogging() {
    }

    public static Logger getLogger() {
        return logger;
    }
}
