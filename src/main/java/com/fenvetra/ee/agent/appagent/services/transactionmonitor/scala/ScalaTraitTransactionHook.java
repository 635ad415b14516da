package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ActivityProducerInProcessCorrelationInterceptor;

/**
 * The in-process correlation interceptor of the Scala actor classes, bound beside the Akka consumer interceptor on
 * the same class; it carries the transaction over to the consumer as its base class does.
 */
public class ScalaTraitTransactionHook extends ActivityProducerInProcessCorrelationInterceptor {
}
