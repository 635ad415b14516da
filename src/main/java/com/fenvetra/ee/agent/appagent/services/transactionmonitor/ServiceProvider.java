package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** What a cache of the transaction monitor is told it is built for. */
public interface ServiceProvider
{
}
