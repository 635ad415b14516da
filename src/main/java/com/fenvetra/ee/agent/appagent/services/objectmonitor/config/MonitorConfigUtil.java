/*
 * Process-wide switches kept in static volatile fields, so a change made on one thread is seen by
 * interceptor threads without locking. Every switch stays false until its setter runs.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

/**
 * The switches of object monitoring, set from the service's properties: monitoring as a whole (the collections),
 * the instance counts (memory), the custom memory structures (structure), detailed collection and object tracking.
 */
public final class MonitorConfigUtil {

    /**
     * One flag sits behind several names: setEnabled and setMonitoringEnabled both write it, and
     * isEnabled, isMonitoringEnabled and isCollectionMonitoringEnabled all read it.
     */
    private static volatile boolean monitoringEnabled;
    private static volatile boolean memoryEnabled;
    private static volatile boolean structureEnabled;
    private static volatile boolean detailEnabled;
    private static volatile boolean trackingEnabled;

    private MonitorConfigUtil() {
    }

    public static boolean isEnabled() {
        return monitoringEnabled;
    }

    public static void setEnabled(boolean enabled) {
        monitoringEnabled = enabled;
    }

    public static boolean isMonitoringEnabled() {
        return monitoringEnabled;
    }

    public static void setMonitoringEnabled(boolean enabled) {
        monitoringEnabled = enabled;
    }

    public static boolean isCollectionMonitoringEnabled() {
        return monitoringEnabled;
    }

    public static boolean isMemoryEnabled() {
        return memoryEnabled;
    }

    public static void setMemoryEnabled(boolean enabled) {
        memoryEnabled = enabled;
    }

    public static boolean isStructureEnabled() {
        return structureEnabled;
    }

    public static void setStructureEnabled(boolean enabled) {
        structureEnabled = enabled;
    }

    /**
     * True only when both the overall switch and the structure switch are on. For example,
     * monitoring on with structures off gives false, and so does the reverse.
     */
    public static boolean isMemoryMonitoringEnabled() {
        return monitoringEnabled && structureEnabled;
    }

    public static void setDetailEnabled(boolean enabled) {
        detailEnabled = enabled;
    }

    public static boolean isObjectTrackingEnabled() {
        return trackingEnabled;
    }

    public static void setTrackingEnabled(boolean enabled) {
        trackingEnabled = enabled;
    }
}
