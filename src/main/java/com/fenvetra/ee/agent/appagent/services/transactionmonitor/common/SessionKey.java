/*
 * A transaction key made from a session id alone: it has no caller chain and no identifier, and
 * the id serves as both its display name and its type. It equals any TransactionKey whose display
 * name is the same id and whose components and identifier are empty, and it hashes by the id
 * alone, so such keys share a hash map slot with it. The id and its source can be changed through
 * setSessionId.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.util.collections.CollectionEquality;

import java.util.Collections;
import java.util.List;

/**
 * The key of a transaction kept under a session id (a correlation header or a name the application gives): it
 * equals any transaction key of that name with no caller chain and no group, and hashes like one.
 */
public class SessionKey implements TransactionKey {

    private String sessionId;
    private boolean fromHeader;

    public SessionKey(String sessionId, boolean fromHeader) {
        this.sessionId = sessionId;
        this.fromHeader = fromHeader;
    }

    /**
     * Rule: do not call this while the key sits in a hash map or set, because the hash follows the
     * id and the entry would stay filed under the old hash.
     */
    public void setSessionId(String sessionId, boolean fromHeader) {
        this.sessionId = sessionId;
        this.fromHeader = fromHeader;
    }

    @Override
    public List<CallerChainEntry> getComponents() {
        return Collections.emptyList();
    }

    @Override
    public String getDisplayName() {
        return sessionId;
    }

    @Override
    public String getIdentifier() {
        return null;
    }

    @Override
    public String getType() {
        return sessionId;
    }

    @Override
    public boolean equals(Object o) {
        // Any object that is not a TransactionKey is unequal, null included.
        if (!(o instanceof TransactionKey)) {
            return false;
        }
        TransactionKey other = (TransactionKey) o;
        List<CallerChainEntry> components = other.getComponents();
        // A null component list counts as empty. fromHeader plays no part, so a key read from a
        // header equals one the application gave under the same id.
        return CollectionEquality.areEqual(sessionId, other.getDisplayName())
                && (components == null || components.isEmpty()) && other.getIdentifier() == null;
    }

    @Override
    public int hashCode() {
        // The id's own string hash, or 0 for a null id; keys that equal this one must hash the
        // same way for map lookups to find them.
        return sessionId == null ? 0 : sessionId.hashCode();
    }

    @Override
    public String toString() {
        return "SessionKey[" + sessionId + (fromHeader ? ", from header]" : "]");
    }
}
