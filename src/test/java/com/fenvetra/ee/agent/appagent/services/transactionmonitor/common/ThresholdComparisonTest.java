/*
 * Pins the mapping from threshold comparison results to the reported user experience. Below
 * threshold is NORMAL, SLOW is SLOW and EXTREMELY_SLOW is VERY_SLOW, while both STALL and
 * NO_REPORT become STALL. ABANDONED and a null result both map to null, so callers must allow for
 * no experience at all. DEFAULT holds a below-threshold result.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult.Result;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;

import org.junit.Test;

public class ThresholdComparisonTest {

    @Test
    public void mapsEachComparisonResultToTheUserExperienceReported() {
        assertEquals(RequestUserExperience.NORMAL, ThresholdComparison.toUserExperience(Result.BELOW_THRESHOLD));
        assertEquals(RequestUserExperience.SLOW, ThresholdComparison.toUserExperience(Result.SLOW));
        assertEquals(RequestUserExperience.VERY_SLOW, ThresholdComparison.toUserExperience(Result.EXTREMELY_SLOW));
        assertEquals(RequestUserExperience.STALL, ThresholdComparison.toUserExperience(Result.STALL));
        assertEquals(RequestUserExperience.STALL, ThresholdComparison.toUserExperience(Result.NO_REPORT));
        assertNull(ThresholdComparison.toUserExperience(Result.ABANDONED));
        assertNull(ThresholdComparison.toUserExperience(null));
    }

    @Test
    public void theDefaultComparisonIsBelowThreshold() {
        assertEquals(Result.BELOW_THRESHOLD, ThresholdComparison.DEFAULT.getResult());
    }
}
