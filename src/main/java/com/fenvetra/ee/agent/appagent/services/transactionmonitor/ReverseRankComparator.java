package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Comparator;

/**
 * Comparator that sorts by rank in descending order.
 */
class ReverseRankComparator implements Comparator<TransactionSortKey>
{

    @Override
    public int compare(TransactionSortKey o1, TransactionSortKey o2)
    {
        int o1Rank = o1.getRank();
        int o2Rank = o2.getRank();

        // compare in descending order
        return o1Rank < o2Rank  ? 1 : o1Rank == o2Rank  ? 0 : -1;
    }
}
