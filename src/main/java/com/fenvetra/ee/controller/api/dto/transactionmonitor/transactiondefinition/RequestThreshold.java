/*
 * Holds a percentage threshold typed as a plain Object, plus warning and critical thresholds as
 * longs. All three are read-only, and no ordering between them is enforced.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class RequestThreshold {
    private Object percentageThreshold;
    private long warningThreshold;
    private long criticalThreshold;

    public Object getPercentageThreshold() {
        return percentageThreshold;
    }

    public long getWarningThreshold() {
        return warningThreshold;
    }

    public long getCriticalThreshold() {
        return criticalThreshold;
    }

}
