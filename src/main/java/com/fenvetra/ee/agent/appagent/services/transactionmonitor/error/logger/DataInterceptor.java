package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/** A logger call with a message pattern and its arguments, the last of which may be the throwable. */
public class DataInterceptor extends AbstractArgumentLoggerInterceptor
{
}
