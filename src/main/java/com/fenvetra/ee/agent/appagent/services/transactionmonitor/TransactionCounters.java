package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

public interface TransactionCounters
{
    /**
     * Increments the number of transactions started.
     */
    public void incrementNumberOfStartedTransactions(int numberOfStartedTransactions);

    /**
     * Increments the number of transaction continue operations.
     */
    public void incrementNumberOfContinuingTransactions(int numberOfContinuedTransactions);

    /**
     * Turns detail mode on or off.
     */
public void setDetailMode(boolean detailMode);

public boolean isDetailMode();

/**
 * Increment the given transaction instance count
 */
    public void incrementTranCount(String transactionName);

}
