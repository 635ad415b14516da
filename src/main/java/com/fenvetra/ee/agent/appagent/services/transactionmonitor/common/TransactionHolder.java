/*
 * Holds one TransactionContext2 reference in a private field and declares no methods.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;

/**
 * Holder for a transaction context
 *
 */
public class TransactionHolder
{
  private TransactionContext2        context;

}
