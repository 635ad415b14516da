/*
 * Holds four raw lists for one report, fixed at construction and handed out exactly as given.
 * hasData tells whether any of them holds something.
 */
package com.fenvetra.ee.agent.commonservices;

import java.util.List;

/**
 * What one report to the controller carries.
 */
public class MetricsPayload {

    /**
     * Any of the four lists may be null, and hasData treats null the same as empty.
     */
    private final List metricData;

    private final List snapshotData;

    private final List eventData;

    private final List statsData;

    public MetricsPayload(List metricData, List snapshotData, List eventData, List statsData) {
        this.metricData = metricData;
        this.snapshotData = snapshotData;
        this.eventData = eventData;
        this.statsData = statsData;
    }

    public boolean hasData() {
        // Example: a null metrics list, empty snapshot and event lists and one stats entry give
        // true.
        return notEmpty(metricData) || notEmpty(snapshotData) || notEmpty(eventData) || notEmpty(statsData);
    }

    private static boolean notEmpty(List data) {
        return data != null && !data.isEmpty();
    }

    public List getMetricData() {
        return metricData;
    }

    public List getSnapshotData() {
        return snapshotData;
    }

    public List getEventData() {
        return eventData;
    }

    public List getStatsData() {
        return statsData;
    }
}
