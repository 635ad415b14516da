package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;

/**
 * Utility class to provide flags for http callstack snapshot.
 *
 */
public class CallStackFlags
{
    /**
     * Reads flag 'E' from the transaction extras.
     *
     * @return the flag if the extras are http request data, else false
     */
    public static boolean isHttpFlagE(TransactionContext3 txExtras)
    {
        boolean flag = false;

        if (txExtras instanceof HttpRequestData) {
            HttpRequestData reqData = (HttpRequestData) txExtras;
            flag = reqData.isEnabled();
        }

        return flag;
    }

    /**
     * Reads flag 'F' from the transaction extras.
     *
     * @return the flag if the extras are http request data, else false
     */
    public static boolean isHttpFlagF(TransactionContext3 txExtras)
    {
        boolean flag = false;

        if (txExtras instanceof HttpRequestData) {
            HttpRequestData reqData = (HttpRequestData) txExtras;
            flag = reqData.isComplete();
        }

        return flag;
    }
}
