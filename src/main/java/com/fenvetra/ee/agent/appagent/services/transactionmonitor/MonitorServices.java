package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** The transaction monitor as the transaction agent is built with it. */
public interface MonitorServices extends ServiceProvider
{
}
