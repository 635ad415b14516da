package com.fenvetra.ee.util.collections.bounded;

/** Which entry a full cache lets go of to take a new one. */
public enum EvictionPolicy {
    /** The least recently used one. */
    DEFAULT
}
