package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.PojoTransactionInterceptor;

/**
 * The Akka correlation point: as its base class, it reads the name the transaction is correlated by from the call,
 * from the return value where the transaction definition bound with it says so.
 */
public class AkkaCorrelationInterceptor extends PojoTransactionInterceptor {
}
