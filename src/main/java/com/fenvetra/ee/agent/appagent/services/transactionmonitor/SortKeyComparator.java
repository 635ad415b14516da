/*
 * Orders TransactionSortKey objects ascending by getOrder.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Comparator;

/**
 * Sorts sort keys by their order value.
 *
 */
public class SortKeyComparator implements Comparator<TransactionSortKey> {

    public int compare(TransactionSortKey o1, TransactionSortKey o2) {
        int time1 = o1.getOrder();
        int time2 = o2.getOrder();
        int compare;
        // Comparing with < and == yields -1, 0 or 1 without subtracting, so Integer.MIN_VALUE
        // against 1 still gives -1.
        if (time1 < time2) {
            compare = -1;
        } else if (time1 == time2) {
            compare = 0;
        } else {
            compare = 1;
        }
        return compare;
    }
}
