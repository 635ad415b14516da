/*
 * Single static entry point that returns a new TransactionRecordImpl on every call, typed as
 * TransactionRecord.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;

public class TransactionMonitorFactory
{
	public static TransactionRecord create()
	{
		return new TransactionRecordImpl();
	}
}
