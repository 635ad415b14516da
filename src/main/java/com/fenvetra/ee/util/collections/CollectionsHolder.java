/*
 * copyOf returns a new modifiable ArrayList holding the same element references in the same order;
 * a null list throws.
 */
package com.fenvetra.ee.util.collections;

import java.util.ArrayList;
import java.util.List;

public final class CollectionsHolder {

    private CollectionsHolder() {
    }

    public static <E> List<E> copyOf(List<E> list) {
        return new ArrayList<E>(list);
    }
}
