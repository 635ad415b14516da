/*
 * Checks that deepCopy of BTCurrentMinuteThresholds carries over the stall message set on the
 * original.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BTCurrentMinuteThresholdsTest {

    @Test
    public void aCopyKeepsTheStallMessage() {
        BTCurrentMinuteThresholds thresholds = new BTCurrentMinuteThresholds();
        thresholds.setStallMessage("stalled after 45 s");

        assertEquals("stalled after 45 s", thresholds.deepCopy().getStallMessage());
    }
}
