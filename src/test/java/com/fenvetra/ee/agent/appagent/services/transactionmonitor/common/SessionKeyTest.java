/*
 * Checks SessionKey as a hash map key: keys with the same session id are equal whatever their
 * boolean flag, and renaming a key through setSessionId lets its entry be found under the new id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SessionKeyTest {

    @Test
    public void findsTheEntryOfASessionAgainAndAfterItIsRenamed() {
        Map<TransactionKey, String> entries = new HashMap<TransactionKey, String>();
        entries.put(new SessionKey("s1", true), "first");
        assertEquals("first", entries.get(new SessionKey("s1", false)));
        assertNull(entries.get(new SessionKey("s2", false)));

        // The key is removed before setSessionId and put back after, because a HashMap files an
        // entry under the hash its key had when it was put; renaming it in place could leave the
        // entry where a lookup for s2 does not look.
        SessionKey key = new SessionKey("s1", false);
        String entry = entries.remove(key);
        key.setSessionId("s2", false);
        entries.put(key, entry);
        assertEquals("first", entries.get(new SessionKey("s2", true)));
        assertFalse(entries.containsKey(new SessionKey("s1", false)));
    }

    @Test
    public void equalsOnlyKeysWithoutCallerChainOrGroup() {
        // Two null ids count as equal, and a key does not equal its bare id string.
        assertTrue(new SessionKey(null, false).equals(new SessionKey(null, true)));
        assertFalse(new SessionKey("s1", false).equals("s1"));
        assertTrue(new SessionKey("s1", false).getComponents().isEmpty());
    }
}
