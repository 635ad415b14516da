package com.fenvetra.ee.util.collections.bounded;

/** What a bounded collection does with an element that would take it over its bound. */
public enum BoundsPolicy {
    /** Drops the element and logs a warning. */
    WARN_IF_BOUND_EXCEEDED,
    /** Drops the element quietly. */
    SILENT_FAIL_BOUND_EXCEEDED,
    /** Throws an {@link IllegalStateException}. */
    EXCEPTION_IF_BOUND_EXCEEDED,
    /** Drops the element and tells the collection's listener. */
    CALL_ACTION_IF_BOUND_EXCEEDED
}
