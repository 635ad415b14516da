package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/** A logger call with a message only. */
public class ReturnInterceptor extends AbstractArgumentLoggerInterceptor
{
}
