package com.fenvetra.ee.util.string;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringMatcherTest {

    @Test
    public void patternsMatchWholeNamesWithWildcards() {
        assertTrue(StringMatcher.matchesPattern("/app/favicon.ico", "*.ico", true));
        assertTrue(StringMatcher.matchesPattern("/APP/x.ICO", "/app/*.ico", false));
        assertFalse(StringMatcher.matchesPattern("/APP/x.ICO", "/app/*.ico", true));
        // "*.ico" has to match through to the end of the name, so ".icon" fails.
        assertFalse(StringMatcher.matchesPattern("/app/x.icon", "*.ico", true));
    }

    @Test
    public void prefixesHonourCase() {
        assertTrue(StringMatcher.matchesPrefix("/Static/a.css", "/static", false));
        assertFalse(StringMatcher.matchesPrefix("/Static/a.css", "/static", true));
        // A name shorter than the prefix does not match, even ignoring case.
        assertFalse(StringMatcher.matchesPrefix("/s", "/static", false));
    }
}
