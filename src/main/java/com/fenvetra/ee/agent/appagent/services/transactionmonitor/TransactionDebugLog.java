/*
 * Appends the calling thread's active transaction, as the given monitor reports it, to a debug
 * message.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.util.org.apache.log4j.Logger;

/** Logs a message at debug level together with the transaction the calling thread runs. */
public final class TransactionDebugLog {

    private TransactionDebugLog() {
    }

    public static void debug(Logger log, String message, TransactionMonitor monitor) {
        // Checked first, so the string concatenation and the monitor lookup are skipped entirely
        // when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug(message + monitor.getActiveTransaction());
        }
    }
}
