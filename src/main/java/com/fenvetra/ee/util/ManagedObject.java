/*
 * An empty abstract base with a protected constructor, so only subclasses are created.
 */
package com.fenvetra.ee.util;

/** Base of the agent's per-transaction objects. */
public abstract class ManagedObject {

    protected ManagedObject() {
    }
}
