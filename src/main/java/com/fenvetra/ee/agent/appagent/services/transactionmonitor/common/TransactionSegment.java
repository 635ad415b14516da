package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/** One part of a transaction's run, as its snapshot context lists them. */
public class TransactionSegment {
}
