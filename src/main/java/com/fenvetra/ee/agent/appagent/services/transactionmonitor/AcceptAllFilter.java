package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Simple implementation of the TransactionMatcher which accepts everything.
 */
public class AcceptAllFilter implements TransactionMatcher
{
    /**
     * {@inheritDoc}
     * 
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMatcher#accept(String,
     *      String, long, String, String, String, int)
     */
    @Override
    public boolean accept(String identifiedBackendName, String identifiedBackendType, long timeTakenInMillis,
                          String identifyingProperty, String propertyValue, String summary, int backendCallState)
    {
        return true;
    }
}
