/*
 * Describes what an activity trace follows, in one of two shapes that share no fields. One
 * describes an accessor on a class and object by type, class id, name and object id; the other
 * names a metric by name and type. Fields left out by the chosen constructor stay null or zero, so
 * a reader must know which shape it holds.
 */
package com.fenvetra.ee.controller.api.dto;

public class ActivityTraceTarget {
    private ActivityTraceTargetType type;
    private long classId;
    private String name;
    private long objectId;
    private String metricName;
    private String metricType;

    /**
     * Builds the accessor shape; metricName and metricType stay null, so getMetricName returns
     * null.
     */
    public ActivityTraceTarget(ActivityTraceTargetType type, long classId, String name, long objectId) {
        this.type = type;
        this.classId = classId;
        this.name = name;
        this.objectId = objectId;
    }

    /**
     * Builds the metric shape; type and name stay null and classId and objectId stay 0.
     */
    public ActivityTraceTarget(String metricName, String metricType) {
        this.metricName = metricName;
        this.metricType = metricType;
    }

    public ActivityTraceTargetType getType() {
        return type;
    }

    public long getClassId() {
        return classId;
    }

    public String getName() {
        return name;
    }

    public long getObjectId() {
        return objectId;
    }

    public String getMetricName() {
        return metricName;
    }

}
