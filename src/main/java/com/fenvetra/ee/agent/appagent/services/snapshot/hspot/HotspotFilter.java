/*
 * Binds itself to the first loader and name identity pair it is checked against, and afterwards
 * matches only that pair. Flags are a bit set tested as whole masks.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

/**
 * A registered hotspot method as the instrumentation checks it: the id it was registered under, its flags, the call
 * index the instrumentation gave it, and the one class (by the identities of its loader and name) it is bound to.
 */
public class HotspotFilter {

    final long id;
    private volatile int flags;
    private volatile int callIndex;
    private long loaderIdentity;
    private long nameIdentity;
    private boolean bound;

    HotspotFilter(long id) {
        this.id = id;
    }

    boolean hasFlag(int mask) {
        // Every bit of the mask must be set: with flags 0b0110, mask 0b0010 matches but 0b0011
        // does not.
        return (flags & mask) == mask;
    }

    void setFlag(int mask) {
        flags |= mask;
    }

    void setCallIndex(int callIndex) {
        this.callIndex = callIndex;
    }

    // The first class checked binds the filter; it matches that class only
    synchronized boolean matches(long loaderIdentity, long nameIdentity) {
        // Binding and comparing under one lock keeps two concurrent first checks from binding
        // different classes.
        if (!bound) {
            this.loaderIdentity = loaderIdentity;
            this.nameIdentity = nameIdentity;
            bound = true;
        }
        return this.loaderIdentity == loaderIdentity && this.nameIdentity == nameIdentity;
    }
}
