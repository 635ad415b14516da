/*
 * Key combining a group id with an ordered list of caller chain entries, for use in hash-based
 * collections. equals and hashCode both use the id and the list, through CollectionEquality and
 * CollectionUtils, so keys that are equal also hash the same.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.util.collections.CollectionEquality;
import com.fenvetra.ee.util.collections.CollectionUtils;

import java.util.Collection;
import java.util.List;

public class TransactionGroupKey {
    public TransactionGroupKey(long groupId, List<CallerChainEntry> entryPoints) {
        this.groupId = groupId;
        this.entryPoints = entryPoints;
    }

    /**
     * Fields are package-private and mutable; the list is kept by reference, not copied.
     */
    long groupId;
    List<CallerChainEntry> entryPoints;

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TransactionGroupKey that = (TransactionGroupKey) o;

        if (groupId != that.groupId) return false;
        // A null list equals only another null list; non-null lists are compared with
        // CollectionEquality.areEqual.
        return !(entryPoints != null ? !CollectionEquality.areEqual(entryPoints, that.entryPoints) : that.entryPoints != null);

    }

    public int hashCode() {
        // Folds the 64-bit id into an int by XORing its two halves, e.g. groupId 2^32 + 1 gives 0.
        int result = (int) (groupId ^ (groupId >>> 32));
        result = 31 * result + (entryPoints != null ? CollectionUtils.hashCodeOf((Collection) entryPoints) : 0);
        return result;
    }
}
