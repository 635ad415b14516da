/*
 * Tests how SnapshotSession paces snapshots. recordSnapshot uses up the current slot, update opens
 * the next slot once the sample interval has passed, and no slot opens once maxSamples is reached.
 * The last test checks what SnapshotDecision reports with and without a session.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import org.junit.Test;

public class SnapshotSessionTest {

    @Test
    public void oneSnapshotPerSampleIntervalUpToTheMaximum() {
        SnapshotSession session = new SnapshotSession(SnapshotPolicy.SLOW_DIAGNOSTIC_SESSION, null, "guid", null);
        session.setMaxSamples(2);
        session.setSampleIntervalMillis(0L);
        assertTrue(session.hasRemainingSnapshots());
        session.recordSnapshot();
        assertFalse(session.hasRemainingSnapshots());
        // With an interval of 0, update allows the next snapshot at once. After the second record
        // the count is 2, equal to the maximum of 2, so the next update leaves none.
        session.update();
        assertTrue(session.hasRemainingSnapshots());
        session.recordSnapshot();
        session.update();
        assertFalse(session.hasRemainingSnapshots());
        assertEquals(2, session.getSampleCount());
    }

    @Test
    public void theNextSnapshotWaitsForTheInterval() {
        SnapshotSession session = new SnapshotSession(SnapshotPolicy.SLOW_DIAGNOSTIC_SESSION, null, "guid", null);
        session.setMaxSamples(5);
        session.setSampleIntervalMillis(60000L);
        session.recordSnapshot();
        // Only moments pass after the record, far less than the 60000 ms interval, so update gives
        // no slot even though 4 of the 5 samples remain.
        session.update();
        assertFalse(session.hasRemainingSnapshots());
    }

    @Test
    public void aSessionDecisionCarriesItsDurationAndIsExtended() {
        SnapshotSession session = new SnapshotSession(SnapshotPolicy.ERROR_DIAGNOSTIC_SESSION, null, "guid", null);
        session.setDurationMillis(120000L);
        SnapshotDecision decision = new SnapshotDecision(true, "why", SnapshotPolicy.ERROR_DIAGNOSTIC_SESSION, session, "guid");
        assertTrue(decision.isExtended());
        assertEquals(120000, decision.getDuration());
        assertFalse(SnapshotDecision.NONE.shouldSnapshot());
        assertFalse(new SnapshotDecision(true, "why").isExtended());
    }
}
