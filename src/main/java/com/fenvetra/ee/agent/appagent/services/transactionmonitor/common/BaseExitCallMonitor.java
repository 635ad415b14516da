package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;

/** Base of the exit call interceptors: the transaction of the call being intercepted. */
public abstract class BaseExitCallMonitor {

    protected TransactionContext2 currentContext;
}
