package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/** A logger call with a single argument. */
public class ReturnHandler extends AbstractArgumentLoggerInterceptor
{
}
