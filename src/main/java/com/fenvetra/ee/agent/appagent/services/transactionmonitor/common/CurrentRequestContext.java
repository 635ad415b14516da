/*
 * Lists the reasons a current request context can be purged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

public class CurrentRequestContext
{
    public enum PurgeReason
    {
        TIMEOUT,
        ERROR,
        invalidAffinity
    }
}
