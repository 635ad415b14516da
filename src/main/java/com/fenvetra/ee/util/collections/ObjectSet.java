/*
 * Stores each element as a weak, identity-compared key of a ConcurrentReferenceHashMap, with
 * Boolean.TRUE as the value. Membership is by reference, and an element no longer reachable
 * elsewhere drops out after it is collected. size and elements see only the entries the map still
 * keeps, so neither counts an element that has already been collected and expunged.
 */
package com.fenvetra.ee.util.collections;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of application objects, compared by identity and held weakly so that tracking an object does not
 * keep it alive.
 */
public class ObjectSet<E> {

    private final ConcurrentReferenceHashMap<E, Boolean> map = new ConcurrentReferenceHashMap<E, Boolean>(16,
            ConcurrentReferenceHashMap.ReferenceType.WEAK, ConcurrentReferenceHashMap.ReferenceType.STRONG,
            java.util.EnumSet.of(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS));

    public boolean add(E element) {
        // True only for an object not yet held; an equal but distinct object counts as new,
        // because keys compare by ==.
        return map.putIfAbsent(element, Boolean.TRUE) == null;
    }

    public int size() {
        return map.size();
    }

    /** A snapshot of the elements still alive. */
    public List<E> elements() {
        // keySet reads the map's entrySet snapshot, so the list holds strong references to the
        // elements alive at the time of the call.
        return new ArrayList<E>(map.keySet());
    }

    public List<E> values() {
        return elements();
    }
}
