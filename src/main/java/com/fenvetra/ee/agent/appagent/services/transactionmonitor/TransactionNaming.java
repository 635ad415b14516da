/*
 * Stores a discovered name as the hint on the thread's current transaction context and logs it at
 * debug level; the class keeps no state and cannot be instantiated.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

/** Gives the current thread's transaction the name a transient discovery rule found for its entry point. */
public final class TransactionNaming {

    private TransactionNaming() {
    }

    public static void applyName(String name, Logger logger, TransactionEntryPointType entryPointType, boolean http,
                                 TransactionContext3 entryPoint) {
        TransactionContext context = AgentContext.getInstance().getTransactionContext();
        // A thread with no running transaction is left untouched, and nothing is logged for it.
        if (context == null) {
            return;
        }
        context.setNameHint(name);
        // The guard skips building the message string when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug(entryPointType + " " + name);
        }
    }
}
