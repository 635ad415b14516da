/*
 * Two get/set pairs, one for an AverageAsyncProcessingTimeCounter and one for ExitStats, let a
 * holder's call statistics be read or replaced as whole objects.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AverageAsyncProcessingTimeCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitStats;

/** The asynchronous processing time and exit statistics a correlated transaction carries over from its caller. */
public interface TransactionStats {

    AverageAsyncProcessingTimeCounter getCallStats();

    void setCallStats(AverageAsyncProcessingTimeCounter callStats);

    ExitStats getExitStats();

    void setExitStats(ExitStats exitStats);
}
