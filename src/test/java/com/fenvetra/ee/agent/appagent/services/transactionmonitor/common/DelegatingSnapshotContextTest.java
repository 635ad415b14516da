/*
 * Checks two behaviours of DelegatingSnapshotContext: it reports completion only after markEnded
 * follows markStarted, and a sampled flag set on it reads back as set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DelegatingSnapshotContextTest {

    @Test
    public void isCompleteOnceItsContextHasEnded() {
        DelegatingSnapshotContext context = new DelegatingSnapshotContext();
        context.markStarted();
        // Started but not yet ended must not count as complete.
        assertFalse(context.isComplete());
        context.markEnded();
        assertTrue(context.isComplete());
    }

    @Test
    public void keepsBeingSampledInTheContextItWraps() {
        DelegatingSnapshotContext context = new DelegatingSnapshotContext();
        context.setSampled(true);
        assertTrue(context.isSampled());
    }
}
