package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/**
 * Bound to the method at which a Scala server completes a request: records the status code of its response.
 */
public class ScalaCompletionInterceptor extends ResponseRecordInterceptor {
}
