/*
 * Sort key for monitor items; getSortOrder uses getOrder unless an implementation overrides it,
 * for example to sort by rank.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** Something the transaction monitor sorts: by its configured order, or by rank. */
public interface TransactionSortKey {

    int getOrder();

    int getRank();

    default int getSortOrder() {
        return getOrder();
    }
}
