/*
 * Holds a backend's parent component and reuse flag, both fixed at construction, plus two mutable
 * fields, lastTouched and warned, that start at 0 and false.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.util.ComponentKey;

/** What the registry keeps of a resolved backend: its parent component, and when it was last seen. */
public class BackendState {
    private final ComponentKey parentKey;
    private final boolean reuse;
    /**
     * Volatile, so a value one thread sets is seen by readers on other threads without locking;
     * the setters are plain writes, not read-modify-write.
     */
    private volatile long lastTouched;
    private volatile boolean warned;

    public BackendState(ComponentKey parentKey, boolean reuse) {
        this.parentKey = parentKey;
        this.reuse = reuse;
    }

    public ComponentKey getParentKey() {
        return parentKey;
    }

    public boolean isReuse() {
        return reuse;
    }

    public long getLastTouched() {
        return lastTouched;
    }

    public void setLastTouched(long lastTouched) {
        this.lastTouched = lastTouched;
    }

    public boolean isWarned() {
        return warned;
    }

    public void setWarned(boolean warned) {
        this.warned = warned;
    }
}
