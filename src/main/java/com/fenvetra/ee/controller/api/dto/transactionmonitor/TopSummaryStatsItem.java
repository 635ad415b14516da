/*
 * Holds per-target call statistics: target component, name, parent name, detail, count, total,
 * maximum and minimum time in milliseconds, and a start time. Values go in only through the full
 * constructor and come out only through toString; the no-argument constructor leaves null strings
 * and zero numbers.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** The calls of one kind to one target in one reporting period, as the agent sends them to the controller. */
public class TopSummaryStatsItem {
    private String toComponentId;
    private String name;
    private String parentName;
    private String detail;
    private int count;
    private long totalTimeMs;
    private int maxTimeMs;
    private int minTimeMs;
    private long startTime;

    public TopSummaryStatsItem() {
    }

    /**
     * Several neighbouring parameters share a type: four Strings, then count, the long total, and
     * the max and min ints. Swapping name and parentName, or maxTimeMs and minTimeMs, still
     * compiles and stores the values in the wrong fields.
     */
    public TopSummaryStatsItem(String toComponentId, String name, String parentName, String detail, int count,
                               long totalTimeMs, int maxTimeMs, int minTimeMs, long startTime) {
        this.toComponentId = toComponentId;
        this.name = name;
        this.parentName = parentName;
        this.detail = detail;
        this.count = count;
        this.totalTimeMs = totalTimeMs;
        this.maxTimeMs = maxTimeMs;
        this.minTimeMs = minTimeMs;
        this.startTime = startTime;
    }

    @Override
    public String toString() {
        // Prints the name first, before parent and target; a null string prints as null, e.g. an
        // item with only name q set gives TopSummaryStatsItem[q, parent=null, ...].
        return "TopSummaryStatsItem[" + name + ", parent=" + parentName + ", to=" + toComponentId + ", detail=" + detail
                + ", count=" + count + ", totalMs=" + totalTimeMs + ", maxMs=" + maxTimeMs + ", minMs=" + minTimeMs
                + ", start=" + startTime + "]";
    }
}
