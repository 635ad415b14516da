/*
 * Orders TransactionSortKey values ascending by their int sort order.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Comparator;

public class SortKeyComparator2 implements Comparator<TransactionSortKey>
{
    public int compare(TransactionSortKey key1, TransactionSortKey key2)
    {
        int i1 = key1.getSortOrder(), i2 = key2.getSortOrder();
        // Comparing instead of subtracting keeps the sign right at the extremes, where
        // Integer.MIN_VALUE minus 1 would overflow.
        int result = i1 < i2 ? -1 : i1 == i2 ? 0 : 1;
        return result;
    }
}
