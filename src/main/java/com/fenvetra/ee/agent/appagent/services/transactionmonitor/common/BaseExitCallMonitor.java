/*
 * Adds one mutable field to AMethodInterceptor: the transaction of the current call, which
 * subclasses set and read.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;

/** Base of the exit call interceptors, called by the engine: the transaction of the call being intercepted. */
public abstract class BaseExitCallMonitor extends AMethodInterceptor {

    protected TransactionContext2 currentContext;
}
