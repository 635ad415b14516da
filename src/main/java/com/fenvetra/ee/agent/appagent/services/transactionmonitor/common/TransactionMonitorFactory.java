package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContextApi;

public class TransactionMonitorFactory
{
	public static TransactionContextApi create()
	{
		return new TransactionContextImpl();
	}
}
