package com.fenvetra.ee.util.javaspecific;

import java.util.concurrent.atomic.AtomicBoolean;

/** A flag shared between threads. */
public class AtomicBooleanValue extends AtomicBoolean {

    private static final long serialVersionUID = 1L;

    public AtomicBooleanValue(boolean initialValue) {
        super(initialValue);
    }
}
