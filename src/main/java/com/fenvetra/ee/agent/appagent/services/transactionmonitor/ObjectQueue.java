package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** A queue the statistics reporter takes its entries from. */
interface ObjectQueue<E> {

    /** @return false when the entry was not queued */
    boolean offer(E entry);

    /** @return the oldest entry, or null when the queue is empty */
    E poll();
}
