/*
 * Only reportContentSummary must be written; register forwards to it unless overridden.
 */
package com.fenvetra.ee.util.memory;

/** Told of the content summaries of monitored collections. */
public interface MemoryObserver {

    void reportContentSummary(CollectionMemoryInfo contentSummary);

    /** A collection newly taken under monitoring: its summary is reported at once. */
    default void register(CollectionMemoryInfo contentSummary) {
        reportContentSummary(contentSummary);
    }
}
