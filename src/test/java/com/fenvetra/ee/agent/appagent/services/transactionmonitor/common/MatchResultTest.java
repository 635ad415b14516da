/*
 * Shows that a match result holding only a name keeps an empty, non-null definition list, while
 * the resolver's NO_MATCH has none at all, so a null check on getDefinitions tells the two apart.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

public class MatchResultTest {

    // the discovery names a call by its name when a handler's result only names it, by discovery when nothing matched
    @Test
    public void aResultThatOnlyNamesTheCallIsNotTakenForNoMatch() {
        MatchResult named = new MatchResult(1L);
        named.addNames(Collections.singleton("shop.OrderWorker.run"));

        assertNotNull(named.getDefinitions());
        assertTrue(named.getDefinitions().isEmpty());
        assertNull(CustomMatchPointResolver.NO_MATCH.getDefinitions());
    }
}
