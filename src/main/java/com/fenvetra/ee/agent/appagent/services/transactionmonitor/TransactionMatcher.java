package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Contract for deciding acceptance from seven values passed in a fixed order: two strings, a long,
 * three strings and an int.
 */
public abstract interface TransactionMatcher
{
  public abstract boolean accept(String firstValue, String secondValue, long longValue, String thirdValue, String fourthValue, String fifthValue, int intValue);
}
