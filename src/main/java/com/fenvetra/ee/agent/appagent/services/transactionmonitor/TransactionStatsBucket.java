/*
 * Adds up the call count and the total, maximum and minimum times of one call target, and turns
 * them into a single summary item for reporting.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TopSummaryStatsItem;

import java.util.Collections;
import java.util.List;

/** The calls of one kind to one target, added up over one reporting period. */
public class TransactionStatsBucket {

    private final String toComponentId;
    private final String name;
    private final String parentName;
    private final String detail;
    private int count;
    /**
     * A long, because a sum of many int times can go past the int range.
     */
    private long totalTimeMs;
    private int maxTimeMs;
    /**
     * Starts at the largest int so that the first add always replaces it.
     */
    private int minTimeMs = Integer.MAX_VALUE;

    TransactionStatsBucket(String toComponentId, String name, String parentName, String detail) {
        this.toComponentId = toComponentId;
        this.name = name;
        this.parentName = parentName;
        this.detail = detail;
    }

    /**
     * For example, add(2, 30, 20, 10) then add(1, 5, 5, 5) leaves count 3, total 35, max 20 and
     * min 5.
     */
    void add(int calls, int timeMs, int maxMs, int minMs) {
        count += calls;
        totalTimeMs += timeMs;
        maxTimeMs = Math.max(maxTimeMs, maxMs);
        minTimeMs = Math.min(minTimeMs, minMs);
    }

    public List<TopSummaryStatsItem> toSummaryItems(long startTime) {
        // With no calls the minimum still holds its starting value, so 0 is reported in its place.
        return Collections.singletonList(new TopSummaryStatsItem(toComponentId, name, parentName, detail, count,
                totalTimeMs, maxTimeMs, count == 0 ? 0 : minTimeMs, startTime));
    }
}
