/*
 * Each constant records how many parameters its tracker method takes, and validation picks a
 * constant by that count.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

/**
 * The two methods of a context tracker the GUID monitor calls: the begin method takes the configured argument and the
 * GUID, the end method the configured argument alone.
 */
public enum GUIDContextTrackerMethod {
    BEGIN(2),
    END(1);

    private final int parameterCount;

    GUIDContextTrackerMethod(int parameterCount) {
        this.parameterCount = parameterCount;
    }

    /**
     * @return the tracker method a configured method of that name and parameter count stands for, or null when the
     * name is missing or no tracker method takes that many parameters
     */
    public static GUIDContextTrackerMethod getAndValidateTrackerMethod(String methodName, int parameterCount) {
        // A missing or empty name fails before any count is checked.
        if (methodName == null || methodName.length() == 0) {
            return null;
        }
        // Once a name is present, only the count decides: any name with 2 parameters gives BEGIN,
        // with 1 gives END, and with 3 gives null.
        for (GUIDContextTrackerMethod method : values()) {
            if (method.parameterCount == parameterCount) {
                return method;
            }
        }
        return null;
    }
}
