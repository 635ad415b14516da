/*
 * Tests ExitCallTracker. getCorrelationId gives each new name one id and returns that id again
 * later, while findCorrelationId and lookupExitCallId only look ids up. Past the maximum, new
 * names get null and each refusal is counted.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitCallTrackerTest {

    @Test
    public void givesEachNameOneIdThatLookupsFind() {
        ExitCallTracker tracker = new ExitCallTracker(10);
        assertNull(tracker.findCorrelationId("a"));
        Long a = tracker.getCorrelationId("a");
        Long b = tracker.getCorrelationId("b");
        assertNotEquals(a, b);
        assertEquals(a, tracker.getCorrelationId("a"));
        assertEquals(a, tracker.findCorrelationId("a"));
        assertEquals(b, tracker.lookupExitCallId("b"));
    }

    @Test
    public void refusesNewNamesBeyondTheMaximumAndCountsThem() {
        ExitCallTracker tracker = new ExitCallTracker(1);
        Long a = tracker.getCorrelationId("a");
        assertNull(tracker.getCorrelationId("b"));
        assertNull(tracker.getCorrelationId("c"));
        assertEquals(a, tracker.getCorrelationId("a"));
        assertNull(tracker.findCorrelationId("b"));
        // With a maximum of 1, "a" is admitted, and the two refused names "b" and "c" make the
        // count 2; asking for "a" again adds nothing.
        assertEquals(2, ExitCallTracker.getCount(tracker));
        assertEquals(1, ExitCallTracker.getMaxCount(tracker));
        ExitCallTracker.setCount(tracker, 0);
        assertEquals(0, ExitCallTracker.getCount(tracker));
    }
}
