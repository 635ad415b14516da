package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/** A call of a method that the controller configured as a logger. */
public class CustomLoggerInterceptor extends AbstractArgumentLoggerInterceptor
{
}
