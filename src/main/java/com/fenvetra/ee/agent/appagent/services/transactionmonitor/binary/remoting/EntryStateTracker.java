/*
 * Per-thread boolean flag: each thread sees its own value, which starts from the constructor's
 * initial value until mark or reset changes it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

/**
 * A flag of the current thread: mark() sets it, reset() clears it. It starts as the value given (null: cleared).
 */
class EntryStateTracker extends ThreadLocal<Boolean> {

    private final Boolean initial;

    EntryStateTracker(Boolean initial) {
        this.initial = initial == null ? Boolean.FALSE : initial;
    }

    @Override
    protected Boolean initialValue() {
        return initial;
    }

    void mark() {
        set(Boolean.TRUE);
    }

    void reset() {
        set(Boolean.FALSE);
    }

    boolean isActive() {
        // The initial value and both setters store non-null Booleans, so the unboxing always has a
        // value to read.
        return get().booleanValue();
    }
}
