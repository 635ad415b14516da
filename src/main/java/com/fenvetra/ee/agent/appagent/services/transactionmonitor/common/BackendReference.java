/*
 * Pairs the call's component key, held by the base descriptor, with an optional parent key. A
 * reference counts as enabled exactly when the call key is not null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.ComponentKey;

/**
 * The backend an exit call was resolved to: the component of the call, and the component (a backend or a tier)
 * it belongs to when the resolution names one.
 */
public class BackendReference extends ExitPointDescriptor {

    private final ComponentKey parentKey;

    public BackendReference(ComponentKey callKey) {
        this(null, callKey);
    }

    public BackendReference(ComponentKey parentKey, ComponentKey callKey) {
        super(callKey);
        this.parentKey = parentKey;
    }

    /** A reference is in use while it names the component of the call. */
    @Override
    public boolean isEnabled() {
        return key != null;
    }

    @Override
    public String toString() {
        // With a parent, appends it after the base text: base text X with parent P gives "X in P".
        // Without one, only the base text is returned.
        return parentKey == null ? super.toString() : super.toString() + " in " + parentKey;
    }
}
