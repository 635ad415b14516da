/*
 * Checks that ErrorEventFactory.create returns null for a throwable whose message matches an
 * ignored message pattern, and an event otherwise.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

public class ErrorEventFactoryTest {

    /**
     * The rules are static, so they are cleared after each test to keep the ignore pattern from
     * suppressing errors in other tests.
     */
    @After
    public void clearRules() {
        ErrorEventFactory.setIgnoreRules(null, null);
    }

    @Test
    public void exceptionWhoseMessageMatchesAnIgnoredMessagePatternIsNotReported() {
        // the error configuration's ignored exception message patterns, as the configurator hands them on
        ErrorEventFactory.setIgnoreRules(new String[0],
                new StringMatch[]{new StringMatch(StringMatchType.CONTAINS, "client aborted")});

        // CONTAINS matches anywhere in the message, so client aborted the request is ignored while
        // disk full is not.
        assertNull(ErrorEventFactory.create(new IllegalStateException("client aborted the request"), null));
        assertNotNull(ErrorEventFactory.create(new IllegalStateException("disk full"), null));
    }
}
