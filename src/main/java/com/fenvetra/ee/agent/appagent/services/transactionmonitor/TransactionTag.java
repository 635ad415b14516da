/*
 * An empty package-private interface with no methods.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

interface TransactionTag
{
}
