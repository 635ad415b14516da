/*
 * The narrow view of a run that end user monitoring needs: its id, whether it ended, its duration,
 * an estimate, and a link back to its manager.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

/**
 * A run of a business transaction as end user monitoring sees it.
 */
interface BusinessTransaction2 {

    long getId();

    boolean isEnded();

    /** Ties the run to the manager of the user request it serves, or unties it on null. */
    void setEumManager(EumTransactionManager manager);

    /** Milliseconds since the run started. */
    long getDuration();

    /** The response time the run is expected to take, or null when unknown. */
    Long getEstimatedResponseTime();
}
