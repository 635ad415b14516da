/*
 * Checks that loadPatterns replaces the ignore list rather than adding to it: after a reload with
 * only IllegalStateException, IOException is no longer ignored.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class ExceptionIgnoreMatcherTest {

    @Test
    public void typeDroppedFromTheNewPatternsIsNoLongerIgnored() {
        ExceptionIgnoreMatcher matcher = new ExceptionIgnoreMatcher();
        matcher.loadPatterns(new String[] {IOException.class.getName()});
        assertTrue(matcher.isIgnored(new IOException()));

        matcher.loadPatterns(new String[] {IllegalStateException.class.getName()});
        // IOException would still match here if the earlier patterns had been kept.
        assertFalse(matcher.isIgnored(new IOException()));
        assertTrue(matcher.isIgnored(new IllegalStateException()));
    }
}
