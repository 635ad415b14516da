/*
 * Implements TransactionContext3 with no fields. isDetached always returns false.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;

/** The entry point of a call that is left out of the sample: it carries no data to name a transaction from. */
final class NoOpTransactionContext implements TransactionContext3
{
    public boolean isDetached()
    {
        return false;
    }
}
