/*
 * Pairs any value, null included, with one boolean; both are fixed at creation, and instances are
 * made only through of because the constructor is private.
 */
package com.fenvetra.ee.agent.util;

/** A value carried together with a flag about it. */
public final class TaggedValue {
    private final Object value;
    private final boolean tag;

    private TaggedValue(Object value, boolean tag) {
        this.value = value;
        this.tag = tag;
    }

    public static TaggedValue of(Object value, boolean tag) {
        return new TaggedValue(value, tag);
    }
}
