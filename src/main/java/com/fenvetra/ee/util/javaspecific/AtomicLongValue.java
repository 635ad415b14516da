package com.fenvetra.ee.util.javaspecific;

import java.util.concurrent.atomic.AtomicLong;

/** A long shared between threads. */
public class AtomicLongValue extends AtomicLong {

    private static final long serialVersionUID = 1L;

    public AtomicLongValue(long initialValue) {
        super(initialValue);
    }
}
